// Stand-in for the Play expansion downloader library (not served by any registry): only the members
// this app calls; it does the local work for real, but its licence check always refuses.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service
{
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (!isLicensed()) {
            Log.w("DownloaderService", "Licence check refused: nothing downloaded");
        }
        // Stops at once; the library's service goes on to download.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private boolean isLicensed()
    {
        // No licence server can be reached here, so the check always refuses.
        String publicKey = getPublicKey();
        byte[] salt = getSALT();
        return false;
    }
}
