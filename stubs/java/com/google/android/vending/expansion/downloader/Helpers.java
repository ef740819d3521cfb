// Stand-in for the Play expansion downloader library (not served by any registry): only the members
// this app calls; it does the local work for real, but its licence check always refuses.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers
{
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName)
    {
        return new File(c.getObbDir(), fileName).getPath();
    }
}
