/*
 * Static helpers for an upgrade flow: they format byte counts as whole B/K/M strings, measure free
 * space on external storage, hand a package file to RecoverySystem for install, and reset two
 * display settings while removing a stored panel calibration file. The methods share no state and
 * can be called in any order. Install and deletion failures are logged, not thrown.
 */
package com.ixlalor.localupgrade.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

@SuppressLint("NewApi")
public class CommonUtil
{

    private static final String TAG = "CommonUtil";

    /**
     * Integer division truncates at each step, so 1536 gives "1K" and 3,000,000 gives "2M". Values
     * of 1024 MB or more still print in M.
     */
    public static String getSizeString(int size)
    {
        String ret = "";
        if (size < 1024)
        {
            ret += (size + "B");
        }
        else
        {

            size /= 1024;
            if (size < 1024)
            {
                ret += (size + "K");
            } 
            else
            {
                size /= 1024;
                ret += (size + "M");
            }
        }
        return ret;
    }

    /**
     * Follows the same steps as the int version, but accepts sizes beyond the int range.
     */
    public static String getSizeString(long size)
    {
        String ret = "";
        if (size < 1024)
        {
            ret += (size + "B");
        }
        else
        {

            size /= 1024;
            if (size < 1024)
            {
                ret += (size + "K");
            } 
            else
            {
                size /= 1024;
                ret += (size + "M");
            }
        }
        return ret;
    }

    /**
     * Returns 0 when external storage is not mounted. Otherwise it multiplies block size by
     * available blocks, casting to long before the multiplication.
     */
    public static long getAvailableStorageSize()
    {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return 0;
        }

        File pathFile = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(pathFile.getPath());
        return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
    }

    /**
     * Any exception from RecoverySystem is logged and swallowed, so the caller gets no signal that
     * the install failed.
     */
    public static void installPackage(Context context, File packageFile)
    {
        try
        {
            RecoverySystem.installPackage(context, packageFile);
        } catch (Exception e)
        {
            Log.e(TAG, "Exception: "+e.toString());
        }
    }

    /**
     * Both settings are written before the file is touched, so they change even if deletion fails.
     * The file is deleted only if it exists.
     */
    public static void deletePanelFile(Context context)
    {
        Settings.System.putInt(context.getContentResolver(), "oem_screen_better_value", 6);
        Settings.System.putInt(context.getContentResolver(), "oem_eyecare_enable", 0);
        File file = null;
        try
        {
        	file = new File("/data/misc/display/disp_user_calib_data_samsung_s6e3fa3_1080p_cmd_mode_dsi_panel.xml");
        	if (file != null && file.exists())
        	{
        		file.delete();
        	}
        }
        catch (Exception e)
        {
        	Log.e(TAG, e.toString());
        }
    }
}
