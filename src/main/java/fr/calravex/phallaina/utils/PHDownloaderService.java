/*
 * Configures the library's DownloaderService for this app by supplying the license public key from
 * PHAppKey, the SALT bytes, and PHAlarmReceiver as the class woken to resume downloads.
 */
package fr.calravex.phallaina.utils;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class PHDownloaderService extends DownloaderService {
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public String getPublicKey()
    {
        return PHAppKey.getPublicKey();
    }

    public byte[] getSALT()
    {
        return SALT;
    }

    public String getAlarmReceiverClassName()
    {
        return PHAlarmReceiver.class.getName();
    }
}
