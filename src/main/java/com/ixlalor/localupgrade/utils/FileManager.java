/*
 * Resolves storage locations and checks files. It reports mount state and paths for primary
 * external storage, for the internal SD via OpEnvironment, and for the secondary SD from the
 * SECONDARY_STORAGE environment variable, and it provides a hidden download folder under external
 * storage. All members are static and share no mutable state.
 */
package com.ixlalor.localupgrade.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileManager
{
    private static final String TAG = "FileManager";

    public static final String DOWNLOAD_DIR = ".OnePlusH2Ota";
    public static final String TMP = ".tmp";
    private static final String SEPARATOR = File.separator;

    public static boolean mounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getStoragePath()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The result of mkdirs is ignored, so the File is returned whether or not the directory could
     * be created.
     */
    public static File getDownloadDir()
    {
        String pathString = getStoragePath();
        File dir = new File(pathString + SEPARATOR + DOWNLOAD_DIR);
        dir.mkdirs();
        return dir;
    }

	public static boolean mountedInternalSd(Context context)
	{
		return Environment.MEDIA_MOUNTED
				.equals(OpEnvironment.getInternalSdState(context));
	}

	public static String getInternalSdStoragePath(Context context)
	{
		return OpEnvironment.getInternalSdDirectory(context)
				.getAbsolutePath();
	}

	/**
	 * Returns null when the environment variable is not set.
	 */
	public static String getExternalSdStoragePath()
	{
		return System.getenv("SECONDARY_STORAGE");
	}
	
    /**
     * True only when the file exists and its length equals fileSize exactly. The int is widened to
     * long for the comparison.
     */
    public static boolean checkEqualFilePath(String path, int fileSize)
    {
        File file = new File(path);
        if(file.exists() && (file.length() == fileSize))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
