package com.ixlalor.localupgrade.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The phone's internal shared storage: the primary external storage.
 */
public class OpEnvironment
{
    public static String getInternalSdState(Context context)
    {
        return Environment.getExternalStorageState();
    }

    public static File getInternalSdDirectory(Context context)
    {
        return Environment.getExternalStorageDirectory();
    }
}
