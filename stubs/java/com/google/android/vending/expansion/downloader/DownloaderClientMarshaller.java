// Stand-in for the Play expansion downloader library (not served by any registry): only the members
// this app calls; it does the local work for real, but its licence check always refuses.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        return startIfRequired(context, notificationClient, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        return startIfRequired(context, notificationClient, serviceClass);
    }

    private static int startIfRequired(Context context, Parcelable notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        String fileName = Helpers.getExpansionAPKFileName(context, true, versionCode);
        // Only the presence of the installed version's main file counts here; the library also
        // checks the file's size against its download records.
        if (new File(Helpers.generateSaveFileName(context, fileName)).exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent i = new Intent(context, serviceClass);
        i.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(i);
        return LVL_CHECK_REQUIRED;
    }
}
