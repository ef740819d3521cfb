// Stand-in for the Play expansion downloader library (not served by any registry): only the members
// this app calls; it does the local work for real, but its licence check always refuses.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName)
    {
        // The app's OBB folder on the shared storage.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(obbDir, fileName).getPath();
    }
}
