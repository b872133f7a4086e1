/*
 * Starts LocalUpgradeActivity under Robolectric on a folder of the user's, with the Phone stand-in:
 * mvn -q test -Dtest=LocalUpgradeLauncher -Dstorage=DIR [-Dota=VERSION] [-Dbattery=PERCENT] [-Dpick=N]
 */
package com.ixlalor.localupgrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalUpgradeLauncher {

    @Test
    public void run() throws Exception {
        String storage = System.getProperty("storage");
        if (storage == null || !new File(storage).isDirectory()) {
            System.out.println("Give -Dstorage=DIR, a folder that exists.");
            return;
        }
        Phone.mountStorage(new File(storage));
        Phone.setBattery(RuntimeEnvironment.getApplication(), Integer.getInteger("battery", 100));
        if (System.getProperty("ota") != null) {
            Phone.setOtaVersion(System.getProperty("ota"));
        }
        Phone.publishRecovery();

        LocalUpgradeActivity activity = Robolectric.buildActivity(LocalUpgradeActivity.class).setup().get();
        Phone.settle();
        View screen = activity.getWindow().getDecorView();
        System.out.println(text(screen, R.id.searched_package_text));
        ListView list = screen.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                System.out.println(i + ": " + text(row, R.id.display_name) + "  "
                        + text(row, R.id.display_size) + "  " + text(row, R.id.display_date));
            }
        } else {
            System.out.println(text(screen, R.id.no_package_title));
            System.out.println(text(screen, R.id.no_package_tips));
        }

        if (System.getProperty("pick") == null) {
            return;
        }
        int pick = Integer.getInteger("pick");
        list.performItemClick(null, pick, pick);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != confirm) {
            System.out.println(shadowOf(alert).getMessage());
        } else {
            System.out.println("recovery received: " + Phone.recoveryCommand());
            System.out.println("reboot reasons: "
                    + shadowOf(activity.getSystemService(PowerManager.class)).getRebootReasons());
        }
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
