/*
 * Robolectric tests drive LocalUpgradeActivity over a temporary folder mounted as internal
 * storage. Each test writes zip packages and starts the activity at a chosen battery level through
 * start, which waits for the background scan to finish. It then checks the list, the empty state,
 * the dialogs and the install. The helpers chain: tap clicks a row and returns the confirm dialog,
 * and upgrade presses that dialog's positive button and returns the message of any new alert.
 * Phone.recoveryCommand shows whether an install command reached recovery.
 */
package com.ixlalor.localupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalUpgradeActivityTest {

    /**
     * WIPE_PACKAGE carries ota-id and wipe=1, and tapping it opens the wipe-data confirm;
     * BACKUP_PACKAGE uses the ota_version key without a wipe line, and tapping it opens the backup
     * confirm.
     */
    static final String WIPE_PACKAGE = "ota-id=ONE-E_11_A.01_0012_20150629\nwipe=1\n";
    static final String BACKUP_PACKAGE = "ota_version=ONE_1.2.3_O1_20150701\n";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private LocalUpgradeActivity activity;

    @Before
    public void setUp() {
        // Mounting registers the folder's real free and total space, which the upgrade test
        // overrides with ShadowStatFs and later restores by mounting again.
        Phone.mountStorage(storage.getRoot());
        // This runs before every test and resets the recorded command to null, so an assertNull
        // means no install command was sent in the current test.
        Phone.publishRecovery();
    }

    /** Writes a zip; with metadata null it holds no metadata entry. */
    static File zip(File dir, String name, String metadata) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // With no metadata the zip still holds one entry, an empty payload.bin, so it is a
            // valid zip that the scan must skip for lacking metadata.
            out.putNextEntry(new ZipEntry(metadata == null ? "payload.bin" : "META-INF/com/android/metadata"));
            out.write((metadata == null ? "" : metadata).getBytes("UTF-8"));
        }
        return file;
    }

    private void start(int battery) throws InterruptedException {
        // The level goes out as a sticky ACTION_BATTERY_CHANGED broadcast with scale 100, so the
        // percent equals the level.
        Phone.setBattery(RuntimeEnvironment.getApplication(), battery);
        // setup() takes the activity through create, start and resume, which begins the scan.
        activity = Robolectric.buildActivity(LocalUpgradeActivity.class).setup().get();
        // settle advances the main looper by 300 ms and joins the threads named LocalScanner, so
        // the list is filled before any assertion.
        Phone.settle();
    }

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog tap(int position) {
        // The row view is null, and the position is passed as both position and id.
        list().performItemClick(null, position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses "Upgrade now" and gives the alert that follows, or null when none opened. */
    private CharSequence upgrade(AlertDialog confirm) {
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog still returns the confirm when nothing new opened, and that case is
        // what maps to null.
        return alert == confirm ? null : shadowOf(alert).getMessage();
    }

    @Test
    public void startDeletesBackupAndListsPackages() throws Exception {
        // The backup folder and a file inside it must be gone once the activity has started, and
        // tapping a package creates the folder again as an empty directory.
        File backup = new File(storage.getRoot(), ".OTA_Backup");
        assertTrue(new File(backup, "old").mkdirs());
        zip(storage.getRoot(), "a.zip", WIPE_PACKAGE);
        zip(storage.getRoot(), "b.zip", BACKUP_PACKAGE);

        start(100);

        assertFalse(backup.exists());
        // The first dialog shown is the progress dialog with the searching message.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.searching), shadowOf(progress).getMessage().toString());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(activity.getString(R.string.searched_package), text(R.id.searched_package_text));
        // These lookups check that the resource names list and need_more_space resolve to the R
        // constants.
        assertEquals(R.id.list, activity.getResources().getIdentifier("list", "id", activity.getPackageName()));
        assertEquals(R.string.need_more_space,
                activity.getResources().getIdentifier("need_more_space", "string", activity.getPackageName()));
    }

    @Test
    public void scanShowsNameSizeAndDateAndSkipsOtherFiles() throws Exception {
        File file = zip(storage.getRoot(), "a.zip", WIPE_PACKAGE);
        // Calendar months count from zero, so month 5 is June and the row shows 2015.06.29.
        file.setLastModified(new GregorianCalendar(2015, 5, 29, 12, 0).getTimeInMillis());
        // plain.zip has no metadata and notes.txt does not end in .zip, so a.zip is the only row.
        zip(storage.getRoot(), "plain.zip", null);
        zip(storage.getRoot(), "notes.txt", BACKUP_PACKAGE);

        start(100);

        assertEquals(1, list().getAdapter().getCount());
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("a.zip", ((TextView) row.findViewById(R.id.display_name)).getText().toString());
        // A zip this small stays under 1024 bytes, so the size prints as bytes with two decimals
        // and B.
        assertEquals(file.length() + ".00B", ((TextView) row.findViewById(R.id.display_size)).getText().toString());
        assertEquals("2015.06.29", ((TextView) row.findViewById(R.id.display_date)).getText().toString());
    }

    @Test
    public void nothingFoundShowsTheEmptyState() throws Exception {
        zip(storage.getRoot(), "plain.zip", null);

        start(100);

        // When nothing is found, the list is gone and the no-package image, title and tips are
        // shown.
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_package_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_package_title).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_package_tips).getVisibility());
        assertEquals(activity.getString(R.string.searched_no_package), text(R.id.searched_package_text));
    }

    @Test
    public void searchButtonScansAgain() throws Exception {
        zip(storage.getRoot(), "a.zip", WIPE_PACKAGE);
        start(100);
        // b.zip is written after the first scan, so only a second scan can find it.
        zip(storage.getRoot(), "b.zip", BACKUP_PACKAGE);

        activity.findViewById(R.id.search_package).performClick();
        // The click clears the adapter at once, before the scan thread has delivered anything.
        assertEquals(0, list().getAdapter().getCount());
        Phone.settle();

        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void tapOpensWipeOrBackupConfirmAndCancelDoesNothing() throws Exception {
        zip(storage.getRoot(), "a.zip", WIPE_PACKAGE);
        zip(storage.getRoot(), "b.zip", BACKUP_PACKAGE);
        start(100);

        // Row order follows package dates rather than file names, so rows are found by path.
        AlertDialog wipe = tap(indexOf("a.zip"));
        assertTrue(new File(storage.getRoot(), ".OTA_Backup").isDirectory());
        assertEquals(activity.getString(R.string.alert_text_wipe_data), shadowOf(wipe).getMessage().toString());
        // Cancel opens no new alert and sends nothing to recovery.
        wipe.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertSame(wipe, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(Phone.recoveryCommand());

        AlertDialog backup = tap(indexOf("b.zip"));
        assertEquals(activity.getString(R.string.alert_text_backup_data), shadowOf(backup).getMessage().toString());
    }

    @Test
    public void upgradeNowChecksBatteryAndSpaceThenInstalls() throws Exception {
        File file = zip(storage.getRoot(), "a.zip", BACKUP_PACKAGE);
        // 19% is refused as battery low, and after setBattery 20% passes, so the limit lies
        // between them.
        start(19);

        assertEquals(activity.getString(R.string.system_battery_low), upgrade(tap(0)).toString());

        Phone.setBattery(activity, 20);
        // The stats are 100 total blocks with 0 free and 0 available, so the space check fails and
        // the message names the package size in bytes.
        ShadowStatFs.registerStats(storage.getRoot(), 100, 0, 0);
        assertEquals(activity.getString(R.string.need_more_space, file.length() + "B"), upgrade(tap(0)).toString());
        assertNull(Phone.recoveryCommand());

        // Mounting again restores the real space, so the third upgrade gets past both checks.
        Phone.mountStorage(storage.getRoot());
        assertNull(upgrade(tap(0)));
        // The command begins with --update_package=, the canonical package path and a newline.
        assertTrue(Phone.recoveryCommand().startsWith("--update_package=" + file.getCanonicalPath() + "\n"));
        assertEquals("true", SystemProperties.get("sys.recovery.uncrypt"));
        assertEquals("recovery-update",
                shadowOf(activity.getSystemService(PowerManager.class)).getRebootReasons().get(0));
    }

    @Test
    public void batteryPercentIsLevelOverScale() throws Exception {
        zip(storage.getRoot(), "a.zip", BACKUP_PACKAGE);
        start(0);
        // Level 10 over scale 40 is 25%, which clears the 20% limit; level 10 on its own would
        // not.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 10).putExtra("scale", 40));
        shadowOf(activity.getMainLooper()).idle();

        assertNull(upgrade(tap(0)));
    }

    @Test
    public void homeClosesTheScreen() throws Exception {
        start(100);

        // The Up item android.R.id.home finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
    }

    private int indexOf(String name) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (((LocalScanner.PackageInfo) list().getAdapter().getItem(i)).path.endsWith(name)) {
                return i;
            }
        }
        // The error carries the name that no row's path ended with.
        throw new AssertionError(name);
    }
}
