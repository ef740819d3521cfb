/*
 * Builds the license public key for the expansion downloader by concatenating four constant parts
 * in A, B, C, D order.
 */
package fr.calravex.phallaina.utils;

public class PHAppKey {
    public static final String APP_PUBLIC_KEY_A = "YOUR_LICENSE_KEY_PART_A";
    public static final String APP_PUBLIC_KEY_B = "YOUR_LICENSE_KEY_PART_B";
    public static final String APP_PUBLIC_KEY_C = "YOUR_LICENSE_KEY_PART_C";
    public static final String APP_PUBLIC_KEY_D = "YOUR_LICENSE_KEY_PART_D";

    public static String getPublicKey()
    {
        return APP_PUBLIC_KEY_A+APP_PUBLIC_KEY_B+APP_PUBLIC_KEY_C+APP_PUBLIC_KEY_D;
    }
}
