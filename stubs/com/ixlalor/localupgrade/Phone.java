/*
 * Plain stand-in for the phone, a device that is not rebuilt: its internal storage, its battery,
 * its OTA version property and the recovery service that receives the install command. It runs
 * under Robolectric, whose PowerManager records the reboot into recovery.
 */
package com.ixlalor.localupgrade;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IRecoverySystem;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class Phone {

    private static String recoveryCommand;

    /** Mounts dir as the internal storage, with that folder's real free and total space. */
    public static void mountStorage(File dir) {
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (dir.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    public static void setBattery(Context context, int percent) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", percent).putExtra("scale", 100));
    }

    public static void setOtaVersion(String version) {
        ShadowSystemProperties.override("ro.build.version.ota", version);
    }

    /** Publishes the recovery service, which keeps the last install command it is given. */
    public static void publishRecovery() {
        recoveryCommand = null;
        ShadowServiceManager.addBinderService(Context.RECOVERY_SERVICE, IRecoverySystem.class,
                new IRecoverySystem.Default() {
                    @Override
                    public boolean setupBcb(String command) {
                        recoveryCommand = command;
                        return true;
                    }

                    @Override
                    public boolean allocateSpaceForUpdate(String packageFile) {
                        return true;
                    }
                });
    }

    public static String recoveryCommand() {
        return recoveryCommand;
    }

    /** Runs the main looper past the 300 ms start and waits for the scan threads to end. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("LocalScanner".equals(thread.getName())) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
