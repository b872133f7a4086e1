/*
 * Looks on a background thread for OTA zip packages among the direct entries of the internal and
 * external SD storage roots. For each zip it reads the metadata entry to build a PackageInfo with
 * version, wipe flag, validity against the device version, and size. scan, refresh and cancel
 * coordinate through mRunning, mStop, toRefresh and the mStopNotify monitor: cancel sets mStop,
 * interrupts the thread and waits until dotask notifies at the end of the run. Listener callbacks
 * run on the scan thread, and onPackagesFound receives a new copy of the results so far each time.
 * The device version is read once from a system property and cached.
 */
package com.ixlalor.localupgrade;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.ixlalor.localupgrade.utils.FileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class LocalScanner implements Runnable {

    private static final String TAG = "LocalScanner";
    private static final String OTA_VERSION = "ro.build.version.ota";

    private static final String METADATA_PATH = "META-INF/com/android/metadata";

    private static final String USERDATA_PARTITION = "wipe=1";
    private static final String USERDATA_PARTITION_MTK = "wipe-data=1";

    private static final String TAG_OTA_VERSION = "ota_version=";
    private static final String TAG_OTA_ID = "ota-id=";

    // machine type_hardware version_software version_version order_date
    private static final int MACHINE_TYPE_INDEX = 0;
    private static final int HARDWARE_VERSION_INDEX = 1;
    private static final int SOFTWARE_VERSION_INDEX = 2;
    private static final int VERSION_ORDER_INDEX = 3;
    private static final int DATE_INDEX = 4;
    private static final int LAST_INDEX = 5;

    // 20150629
    private static final int DEVICE_DATE_INDEX = 3;
    private static final int DEVICE_LAST_INDEX = 4;

    public static final float ONE_KB = 1024;
    public static final float ONE_MB = 1048576;
    public static final float ONE_GB = 1073741824;

    /**
     * US symbols make the decimal separator always '.', which format() relies on when it checks
     * for a dot.
     */
    public static final DecimalFormat SIZE_FORMAT = new DecimalFormat("#0.00",
            DecimalFormatSymbols.getInstance(Locale.US));
    public static final String SIZE_FORMAT_STR = "#0.00";

    /**
     * Set by cancel and checked before each directory entry, so a running scan stops at the next
     * check rather than at once.
     */
    private boolean mStop;
    private Thread mThread;
    /**
     * Monitor that cancel waits on and that dotask notifies at the end of each completed run.
     */
    private Object mStopNotify;

    private Version mDeviceVersion;
    /**
     * Stays 0 until a device version string is parsed.
     */
    private long mDeviceVersionDate = 0;

    private Context mContext;

    /**
     * Cleared at the start of each run and appended from the scan thread; the getter hands out
     * this same list object.
     */
    private List<PackageInfo> foundPackageList = new ArrayList<PackageInfo>();
    private boolean mRunning;

    public boolean isRunning() {
        return mRunning;
    }

    public interface ScanListener {
        public void onScanStarted();

        public void onPackagesFound(List<PackageInfo> packages);

        public void onScanEnd();
    }

    public static class PackageInfo {
        public String path;
        public String versionOrder;
        public Version version;
        public boolean wipe;
        public boolean valid;
        public long size;
        public String displaySize;
        public String otaId;

        public PackageInfo() {
        }

        /**
         * version is copied into a new Version object, while displaySize is not copied and stays
         * null in the new object.
         */
        public PackageInfo(PackageInfo packageInfo) {
            this.path = packageInfo.path;
            this.versionOrder = packageInfo.versionOrder;
            this.version = new Version(packageInfo.version);
            this.wipe = packageInfo.wipe;
            this.valid = packageInfo.valid;
            this.size = packageInfo.size;
            this.otaId = packageInfo.otaId;
        }

        /**
         * Example: machine "A", hardware "H1", software "1.2", order "3", no extend type, wipe set
         * gives "A_H1_1.2_3_wipe_" followed by the month and day of version.date as four digits.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(version.machineType);
            sb.append('_');
            sb.append(version.hardwareVersion);
            sb.append('_');
            sb.append(version.softwareVersion);
            sb.append('_');
            sb.append(versionOrder);
            if(version.extendType != null) {
                sb.append('_');
                sb.append(version.extendType);
            }
            if (wipe) {
                sb.append("_wipe");
            }
            sb.append('_');
            sb.append(LocalScanner.parseDateFromTimeMillis(version.date));
            return sb.toString();
        }
    }

    public static class Version {
        public String machineType;
        public String extendType;
        public String hardwareVersion;
        public String softwareVersion;
        // display date
        public long date;

        public Version() {
        }

        public Version(Version version) {
            this.machineType = version.machineType;
            this.extendType = version.extendType;
            this.hardwareVersion = version.hardwareVersion;
            this.softwareVersion = version.softwareVersion;
            this.date = version.date;
        }

        @Override
        public String toString() {
            // A null extendType is printed by %s as "null".
            return String.format("%s_%s_%s_%s_%d", machineType, hardwareVersion,
                    softwareVersion, extendType, date);
        }
    }

    private ScanListener mScanListener;

    public LocalScanner(ScanListener listener, Context mContext) {
        mStopNotify = new Object();
        mScanListener = listener;
        mRunning = false;
        this.mContext = mContext;
    }

    public List<PackageInfo> getFoundPackageList() {
        return foundPackageList;
    }

    public void setFoundPackageList(List<PackageInfo> foundPackageList) {
        this.foundPackageList = foundPackageList;
    }

    public ScanListener getScanListener() {
        return mScanListener;
    }

    public void setScanListener(ScanListener mScanListener) {
        this.mScanListener = mScanListener;
    }

    /**
     * Lets scan start a new thread. A started scan clears it, and it is set again after a
     * cancelled run so the next scan restarts.
     */
    public boolean toRefresh = true;

    /**
     * cancel blocks until a running scan has ended and cleared mRunning, so the scan() call that
     * follows starts a fresh thread.
     */
    public void refresh() {
        toRefresh = true;
        cancel();
        if (!mRunning)
            this.scan();
    }

    /**
     * toRefresh starts true, so the first call always starts a thread. mRunning is set here, so a
     * second call before the thread runs starts none.
     */
    public void scan() {
        mStop = false;
        if (!mRunning || toRefresh) {
            mRunning = true;
            toRefresh = false;
            mThread = new Thread(this, "LocalScanner");
            mThread.start();
        }
    }

    /**
     * Returns at once when no scan is running; otherwise the caller blocks until dotask's final
     * notifyAll. The scan loop itself tests mStop, not the thread's interrupt status.
     */
    public void cancel() {
        mStop = true;
        // mRunning is checked under the monitor, so the end of dotask cannot notify in between.
        synchronized (mStopNotify) {
            if (mRunning) {
                // 中断扫描线程并等待其结束
                if (mThread != null)
                    mThread.interrupt();
                try { mStopNotify.wait(); } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * Exceptions from dotask end the thread silently, without onScanEnd.
     */
    @Override
    public void run() {
        try {
            dotask();
        } catch (Exception e) {
        }
    }

    private void dotask() {
        Log.i(TAG, "dotask");
        mRunning = true;

        if (foundPackageList != null)
            foundPackageList.clear();
        if (mScanListener != null)
            mScanListener.onScanStarted();

        // Read once per scanner. A RuntimeException while parsing leaves it null, so the read is
        // tried again on the next run, and verifyPackage marks every package invalid meanwhile.
        if (mDeviceVersion == null) {
            try {
                mDeviceVersion = deviceVersion();
            } catch (RuntimeException ignored) {
            }
            if (mDeviceVersion != null) {
                mDeviceVersionDate = mDeviceVersion.date;
            }
        }

        // 扫描内置SD卡
        if (FileManager.mountedInternalSd(mContext)) {
            String internalStoragePath = FileManager.getInternalSdStoragePath(mContext);
            scan(internalStoragePath);
        }

        // 扫描外置SD卡
        String externalStoragePath = FileManager.getExternalSdStoragePath();
        if (externalStoragePath != null) {
            scan(externalStoragePath);
        }

        if (mScanListener != null)
            mScanListener.onScanEnd();

        // mRunning is cleared before the notify, so a cancel() that wakes up sees the scan as
        // finished. toRefresh records whether this run was stopped.
        mRunning = false;
        if (mStop) {
            toRefresh = true;
        } else {
            toRefresh = false;
        }

        synchronized (mStopNotify) {
            mStopNotify.notifyAll();
        }
    }

    /**
     * Examines only the direct entries of path and does not descend into subdirectories. Each
     * package found is appended, and the listener gets a fresh copy of everything found in this
     * run so far.
     */
    private List<String> scan(String path) {
        List<String> pendingChildDirs = null;
        PackageInfo mInfo;

        Log.i(TAG, "scan dir:" + path);

        if (!mStop) {
            pendingChildDirs = new ArrayList<String>();

            File root = new File(path);
            String[] files = root.list();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (mStop) {
                        break;
                    }
                    String childFileName = files[i];
                    mInfo = scanningPackage(root.getPath() + File.separator + childFileName);
                    if (mInfo != null) {
                        foundPackageList.add(mInfo);
                        if (mScanListener != null) {
                            mScanListener.onPackagesFound(new ArrayList<PackageInfo>(foundPackageList));
                        }
                    }
                }
            }
        }
        return pendingChildDirs;
    }

    /**
     * Returns null for hidden, non-regular, unreadable or non-".zip" files (case-sensitive), and
     * for zips without metadata or an ota id line. A package for another model is still returned,
     * with valid false.
     */
    private PackageInfo scanningPackage(String path) {
        Log.i(TAG, "scan file:" + path);
        PackageInfo packageInfo = null;
        ZipFile zipFile = null;
        InputStream mInputStream;

        File file = new File(path);
        if (file.isHidden() || !file.isFile() || !file.canRead()) {
            return null;
        }
        if (!path.endsWith(".zip")) {
            return null;
        }

        try {
            zipFile = new ZipFile(file);

            // version
            ZipEntry metadataEntry = zipFile.getEntry(METADATA_PATH);
            if (metadataEntry == null) {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                        zipFile = null;
                    } catch (IOException e) {
                    }
                }
                return packageInfo;
            }
            mInputStream = zipFile.getInputStream(metadataEntry);
            packageInfo = parseVersion(mInputStream);
            if (packageInfo == null) {
                mInputStream.close();
                if (zipFile != null) {
                    try {
                        zipFile.close();
                        zipFile = null;
                    } catch (IOException e) {
                    }
                }
                return packageInfo;
            }
            packageInfo.path = path;
            mInputStream.close();

            // wipe
            ZipEntry mScriptPathMtk = zipFile.getEntry(METADATA_PATH);
            if (mScriptPathMtk == null) {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                        zipFile = null;
                    } catch (IOException ignored) {}
                }
                return null;
            }

            // The reader in detectPackageWipeFlag closes this stream, so the close below is a
            // second close.
            InputStream mScriptInputStreamMtk = zipFile.getInputStream(mScriptPathMtk);
            packageInfo.wipe = detectPackageWipeFlag(mScriptInputStreamMtk);
            mScriptInputStreamMtk.close();

            // verifyPackage returns -1 only when the device version is unknown or the machine type
            // differs. A result of 1 (older or different extend type) still counts as valid.
            if (verifyPackage(packageInfo) >= 0) {
                packageInfo.valid = true;
            } else {
                packageInfo.valid = false;
            }

            // size
            packageInfo.size = file.length();
            // Example: 1572864 bytes is 1.5 MB and is shown as "1.50MB".
            packageInfo.displaySize = byteCountToDisplaySize(packageInfo.size);

            if (zipFile != null) {
                try {
                    zipFile.close();
                    zipFile = null;
                } catch (IOException e) {
                }
            }
        } catch (ZipException e) {
            packageInfo = null;
        } catch (IOException e) {
            packageInfo = null;
        } catch (Exception e) {
        } finally {
            // Closes the zip on every path that left it open; the earlier closes set it to null so
            // it is not closed twice.
            if (zipFile != null) {
                try {
                    zipFile.close();
                    zipFile = null;
                } catch (IOException e) {
                }
            }
        }

        return packageInfo;
    }

    /**
     * Returns -1 when there is no device version or the machine types differ ignoring case.
     * Returns 1 when the extend types differ, the package software version sorts lower as a
     * string, or the package date is earlier. Returns 0 otherwise.
     */
    private int verifyPackage(PackageInfo aPackageInfo) {
        Version deviceVersion = mDeviceVersion;
        Version packageVersion = aPackageInfo.version;

        if (deviceVersion == null
                // 比较机型
                || !deviceVersion.machineType.equalsIgnoreCase(packageVersion.machineType)) {
            return -1;
        }

        // 比较类型
        if (deviceVersion.extendType != null
                && !deviceVersion.extendType.equalsIgnoreCase(packageVersion.extendType)) {
            return 1;
        }

        if (packageVersion.extendType != null
                && !packageVersion.extendType.equalsIgnoreCase(deviceVersion.extendType)) {
            return 1;
        }

        // Compared as plain strings, character by character, not as numbers.
        if (deviceVersion.softwareVersion.compareTo(packageVersion.softwareVersion) > 0) {
            return 1;
        }

        if (packageVersion.date < deviceVersion.date){
            return 1;
        }

        return 0;
    }

    /**
     * Splits the property on '_' and returns null below four sections. Exactly five sections read
     * machine, hardware, software, date at index 3 and extend type at index 4. Any other count
     * expects "machine[-extend]_hardware.x.y_..._date", as in "M-E_H.1.2_x_20150629", which gives
     * machine M, extend E, hardware H, software "1.2".
     */
    private Version deviceVersion() {
        String deviceVersion = SystemProperties.get(OTA_VERSION);

        Version versionInfo = null;
        String[] mParts = deviceVersion.split("_");
        if (mParts.length < LAST_INDEX - 1) {
            return null;
        }
        versionInfo = new Version();
        if (LAST_INDEX == mParts.length) {
            // machine type_hardware version_software version_date_extend type
            versionInfo.machineType = mParts[MACHINE_TYPE_INDEX];
            versionInfo.hardwareVersion = mParts[HARDWARE_VERSION_INDEX];
            versionInfo.softwareVersion = mParts[SOFTWARE_VERSION_INDEX];
            versionInfo.date = parseDateFromString(mParts[DEVICE_DATE_INDEX]);
            if (mParts.length > DEVICE_LAST_INDEX) {
                versionInfo.extendType = mParts[DEVICE_LAST_INDEX];
            }
        } else {
            // machine type[-extend type]_hardware.software version_..._date
            if (mParts[MACHINE_TYPE_INDEX].split("-").length > 1) {
                versionInfo.machineType = mParts[MACHINE_TYPE_INDEX].split("-")[0];
            } else {
                versionInfo.machineType = mParts[MACHINE_TYPE_INDEX];
            }
            String[] mixVersions = mParts[HARDWARE_VERSION_INDEX].split("\\.");
            versionInfo.hardwareVersion = mixVersions[0];
            // Fewer than three dot parts throws ArrayIndexOutOfBoundsException, which dotask
            // catches and ignores.
            versionInfo.softwareVersion = mixVersions[1] + "." + mixVersions[2];
            versionInfo.date = parseDateFromString(mParts[DEVICE_DATE_INDEX]);
            if (mParts[MACHINE_TYPE_INDEX].split("-").length > 1) {
                versionInfo.extendType = mParts[MACHINE_TYPE_INDEX].split("-")[1];
            }
        }
        return versionInfo;
    }

    /**
     * True if any whole line equals "wipe=1" or "wipe-data=1", compared case-sensitively. A read
     * error returns what was found up to that point.
     */
    private boolean detectPackageWipeFlag(InputStream is) {
        boolean wipe = false;
        InputStreamReader reader = new InputStreamReader(is);
        BufferedReader buf = new BufferedReader(reader);
        try {
            for (String str = buf.readLine(); str != null; str = buf.readLine()) {
                if (str.compareTo(USERDATA_PARTITION_MTK) == 0 || str.compareTo(USERDATA_PARTITION) == 0) {
                    wipe = true;
                    break;
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                // Closing the BufferedReader also closes the underlying reader and the zip entry
                // stream.
                buf.close();
                reader.close();
            } catch (IOException ignored) {
            }
        }
        return wipe;
    }

    /**
     * Stops at the first line starting with either ota tag and returns parseId's result. Returns
     * null if no such line exists, if the section count is too small, or if reading fails first.
     */
    private PackageInfo parseVersion(InputStream is) {
        PackageInfo packageInfo = null;
        InputStreamReader reader = new InputStreamReader(is);
        BufferedReader buf = new BufferedReader(reader);
        try {
            for (String str = buf.readLine();
                    str != null;
                    str = buf.readLine()) {
                if (str.startsWith(TAG_OTA_ID) || str.startsWith(TAG_OTA_VERSION)) {
                    packageInfo = parseId(str);
                    break;
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                buf.close();
                reader.close();
            } catch (IOException e) {
            }
        }
        return packageInfo;
    }

    /**
     * Parses the value after '=' of an ota id line into a package description.
     *
     * @param idLine metadata line starting with an ota id tag
     * @return the parsed package, or null if the line has too few sections
     */
    private PackageInfo parseId(String idLine) {
        PackageInfo packageInfo = null;
        String versionInfo;
        // -> ota-id=
        int eqlSignIndex = idLine.indexOf('=');
        if (eqlSignIndex != -1 && eqlSignIndex + 1 < idLine.length()) {
            versionInfo = idLine.substring(eqlSignIndex + 1);
            String[] versionParts = versionInfo.split("_");
            // Needs at least four sections. Exactly five, like "M-E_H_S_O_D", gives machine M,
            // extend E, hardware H, software S, order O and a date from D. Any other count, like
            // "M_H.1.2_O_D", gives hardware H, software "1.2", order O and a date from section 3.
            if (LAST_INDEX - 1 <= versionParts.length) {
                Version systemVersionInfo = new Version();
                String[] machineAndExtendType = versionParts[MACHINE_TYPE_INDEX].split("-");
                systemVersionInfo.machineType = machineAndExtendType[0];
                if (machineAndExtendType.length > 1) {
                    systemVersionInfo.extendType = machineAndExtendType[1];
                }
                packageInfo = new PackageInfo();
                // Holds the whole value after '=', including any extend type suffix.
                packageInfo.otaId = versionInfo;
                if (versionParts.length == LAST_INDEX) {
                    systemVersionInfo.hardwareVersion = versionParts[HARDWARE_VERSION_INDEX];
                    systemVersionInfo.softwareVersion = versionParts[SOFTWARE_VERSION_INDEX];
                    systemVersionInfo.date = parseDateFromString(versionParts[DATE_INDEX]);
                    packageInfo.versionOrder = versionParts[VERSION_ORDER_INDEX];
                } else {
                    // hardware and software version share one section
                    String[] mixVersions = versionParts[HARDWARE_VERSION_INDEX].split("\\.");
                    systemVersionInfo.hardwareVersion = mixVersions[0];
                    systemVersionInfo.softwareVersion = mixVersions[1] + "." + mixVersions[2];
                    systemVersionInfo.date = parseDateFromString(versionParts[DEVICE_DATE_INDEX]);
                    packageInfo.versionOrder = versionParts[SOFTWARE_VERSION_INDEX];
                }
                packageInfo.version = systemVersionInfo;
            }
        }
        return packageInfo;
    }

    /**
     * Needs at least eight characters, else returns -1. "20150629" gives 2015, 6, 29. Input not
     * starting with "20" reads only its first six characters as yyMMdd, so "15062900" gives 2015,
     * 6, 29. Non-digits throw NumberFormatException.
     */
    private static long parseDateFromString(String sDate){
        if (sDate.length() < 8) {
            return -1;
        }
        int year = -1;
        int month = -1;
        int date = -1;
        if(sDate.startsWith("20")){
            year = Integer.parseInt(sDate.substring(0, 4)); //yyyyMMdd
            month = Integer.parseInt(sDate.substring(4, 6));
            date = Integer.parseInt(sDate.substring(6, 8));
        } else {
            year = 2000 + Integer.parseInt(sDate.substring(0, 2));//yyMMdd
            month = Integer.parseInt(sDate.substring(2, 4));
            date = Integer.parseInt(sDate.substring(4, 6));
        }
        GregorianCalendar calendar = new GregorianCalendar(Locale.CHINA);
        // Calendar's month is zero-based. Time-of-day fields keep the current clock value, so
        // equal dates parsed at different moments differ by milliseconds.
        calendar.set(year, month - 1, date);
        return calendar.getTimeInMillis();
    }

    /**
     * Mirrors parseDateFromString, so 29 June gives "0629".
     */
    private static String parseDateFromTimeMillis(long millis){
        GregorianCalendar calendar = new GregorianCalendar(Locale.CHINA);
        calendar.setTimeInMillis(millis);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return String.format("%02d%02d", month, day);
    }

    /**
     * Picks the largest unit whose count is strictly above 1, using float division. Exactly 1024
     * bytes gives a KB count of 1.0, which is not above 1, so it shows "1024.00B". 0 bytes gives
     * "0.00B".
     */
    private String byteCountToDisplaySize(long size) {
        String byteSize;
        float count = size/ONE_GB;
        if (count > 1) {
            byteSize = SIZE_FORMAT.format(count) + "GB";
            byteSize = format(byteSize, "GB");
        } else {
            count = size/ONE_MB;
            if (count > 1) {
                byteSize = SIZE_FORMAT.format(count) + "MB";
                byteSize = format(byteSize, "MB");
            } else {
                count = size/ONE_KB;
                if (count > 1) {
                    byteSize = SIZE_FORMAT.format(count) + "KB";
                    byteSize = format(byteSize, "KB");
                } else {
                    byteSize = String.valueOf(size == 0 ? "0.00" : size) + "B";
                    byteSize = format(byteSize, "B");
                }
            }
        }
        return byteSize;
    }

    /**
     * Adds ".00" before the unit when there is no dot. SIZE_FORMAT always prints two decimals, so
     * only the byte branch changes, for example "500B" becomes "500.00B".
     */
    private String format(String byteSize, String unit) {
        if (byteSize.contains(".")) {
            return byteSize;
        } else {
            byteSize = byteSize.substring(0, byteSize.indexOf(unit)) + ".00" + unit;
            return byteSize;
        }
    }
}
