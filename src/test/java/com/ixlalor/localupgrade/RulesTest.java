/*
 * Robolectric tests covering how LocalScanner turns zip files in mounted storage into package
 * entries, plus the size formatting and adapter ordering used around them. The scan() helper
 * mounts the temporary folder, runs one scan, and keys each reported package by file name with its
 * validity. Tests that need a device OTA version set it before calling scan(), because validity is
 * judged against that version.
 */
package com.ixlalor.localupgrade;

import static com.ixlalor.localupgrade.LocalUpgradeActivityTest.zip;
import static org.junit.Assert.assertEquals;

import com.ixlalor.localupgrade.utils.CommonUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** Scans the storage folder and gives each package's toString and validity by file name. */
    private Map<String, String> scan() throws Exception {
        // Storage is mounted before the scanner is built so the scan reads this test's temporary
        // folder.
        Phone.mountStorage(storage.getRoot());
        final List<LocalScanner.PackageInfo> found = new ArrayList<LocalScanner.PackageInfo>();
        new LocalScanner(new LocalScanner.ScanListener() {
            public void onScanStarted() {
            }

            public void onPackagesFound(List<LocalScanner.PackageInfo> packages) {
                // Clearing first keeps only the most recent list if the listener is called more
                // than once.
                found.clear();
                found.addAll(packages);
            }

            public void onScanEnd() {
            }
        }, RuntimeEnvironment.getApplication()).scan();
        // The found list is read only after Phone.settle(), which these tests rely on to let the
        // scan's callbacks finish.
        Phone.settle();
        // A TreeMap sorts by file name, so the keySet string compared in the tests has a fixed
        // order.
        Map<String, String> byName = new TreeMap<String, String>();
        for (LocalScanner.PackageInfo info : found) {
            byName.put(new File(info.path).getName(), info + (info.valid ? " valid" : " invalid"));
        }
        return byName;
    }

    @Test
    public void readsIdsAndWipeMarkersAndSkipsOtherFiles() throws Exception {
        Phone.setOtaVersion("ONE_1.2.3_O1_20150601");
        File root = storage.getRoot();
        zip(root, "five.zip", "ota-type=BLOCK\nota-id=ONE-E_11_A.01_0012_20150629\nwipe=1\n");
        zip(root, "four.zip", "ota-id=one_1.2.3_O1_20150701\nwipe-data=1\n");
        zip(root, "version.zip", "ota_version=TWO_5_B.02_0003_20160102\nwipe=0\n");
        zip(root, ".hidden.zip", "ota-id=ONE_1.2.3_O1_20150701\n");
        zip(root, "package.ZIP", "ota-id=ONE_1.2.3_O1_20150701\n");
        zip(root, "plain.zip", null);
        zip(root, "noid.zip", "ota-type=BLOCK\n");

        Map<String, String> found = scan();

        // The hidden file, the upper-case .ZIP, the zip with no properties and the zip with only
        // ota-type are all left out.
        assertEquals("[five.zip, four.zip, version.zip]", found.keySet().toString());
        // 20150629 prints as 0629 again.
        assertEquals("ONE_11_A.01_0012_E_wipe_0629 valid", found.get("five.zip"));
        // A lower-case id is still valid, and wipe-data=1 counts as a wipe marker just like
        // wipe=1.
        assertEquals("one_1_2.3_O1_wipe_0701 valid", found.get("four.zip"));
        // The ota_version key is read as an id, and wipe=0 adds no wipe tag.
        assertEquals("TWO_5_B.02_0003_0102 invalid", found.get("version.zip"));
    }

    @Test
    public void withoutDeviceVersionNoPackageIsValid() throws Exception {
        zip(storage.getRoot(), "a.zip", "ota-id=ONE_1.2.3_O1_20150701\n");

        // No device version has been set at this point, so the package is reported invalid.
        assertEquals("ONE_1_2.3_O1_0701 invalid", scan().get("a.zip"));
        // A device version that does not parse counts as none, and the scan still runs.
        Phone.setOtaVersion("ONE_1.2_O1_20150601");
        assertEquals("ONE_1_2.3_O1_0701 invalid", scan().get("a.zip"));
    }

    @Test
    public void aSecondScanBeforeTheFirstEndsStartsNone() throws Exception {
        Phone.mountStorage(storage.getRoot());
        // The latch holds the first scan inside onScanStarted, so the second scan() call arrives
        // while the first is still running.
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger starts = new AtomicInteger();
        LocalScanner scanner = new LocalScanner(new LocalScanner.ScanListener() {
            public void onScanStarted() {
                starts.incrementAndGet();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }

            public void onPackagesFound(List<LocalScanner.PackageInfo> packages) {
            }

            public void onScanEnd() {
            }
        }, RuntimeEnvironment.getApplication());
        scanner.scan();
        scanner.scan();
        // Released only after both calls, so the second call could not have found the first scan
        // already finished.
        release.countDown();
        Phone.settle();

        assertEquals(1, starts.get());
    }

    @Test
    public void displaySizeUsesAUnitOnlyAboveIt() throws Exception {
        // Reflection is needed because the method is not public.
        Method display = LocalScanner.class.getDeclaredMethod("byteCountToDisplaySize", long.class);
        display.setAccessible(true);
        // A null listener and context are enough here, since only the formatter is called.
        LocalScanner scanner = new LocalScanner(null, null);

        // 1536 / 1024 = 1.5 gives 1.50KB, while exactly 1024 stays in bytes because a unit is used
        // only above it.
        assertEquals("1.50KB", display.invoke(scanner, 1536L));
        assertEquals("1024.00B", display.invoke(scanner, 1024L));
        assertEquals("0.00B", display.invoke(scanner, 0L));
    }

    @Test
    public void addItemKeepsNewestFirst() {
        LocalPackageAdapter adapter = new LocalPackageAdapter(RuntimeEnvironment.getApplication());
        // Inserting dates 30, 20, 25 must leave the order 30, 25, 20, so 25 ends up at position 1.
        for (long date : new long[] {30, 20, 25}) {
            LocalScanner.PackageInfo info = new LocalScanner.PackageInfo();
            info.version = new LocalScanner.Version();
            info.version.date = date;
            adapter.addItem(info);
        }

        assertEquals(25, adapter.getSelectedPackage(1).version.date);
        assertEquals(20, adapter.getSelectedPackage(2).version.date);
    }

    @Test
    public void sizeStringTruncatesToTheLargestUnit() {
        // 1023 is below 1024 and stays in bytes; 1536 truncates to 1K rather than rounding.
        assertEquals("1023B", CommonUtil.getSizeString(1023L));
        assertEquals("1K", CommonUtil.getSizeString(1536L));
        assertEquals("5M", CommonUtil.getSizeString(5L * 1024 * 1024 + 1));
        // An int argument gives the same result as the long one.
        assertEquals("1K", CommonUtil.getSizeString(1536));
    }
}
