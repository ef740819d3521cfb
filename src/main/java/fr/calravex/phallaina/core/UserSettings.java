/*
 * Saves and reads the app language in private shared preferences, as a two-letter code taken from
 * the supported list. getLocale returns the saved value; when none is saved, it uses the device
 * language if that is supported, or "en" if not.
 */
package fr.calravex.phallaina.core;

import android.content.Context;
import android.content.SharedPreferences;

import fr.calravex.phallaina.PhallainaActivity;

import java.util.Locale;

public class UserSettings {
    
    private static final String kPhallainaLangDefault = "en";
    
    private static final String[] supportedLanguages = new String[] {"fr","en"};

    private static final String kPhallainaPrefs = "PhallainaPreferences";
    private static final String kPhallainaPrefsLanguage = "lang";


    public static void setLocale(String locale) {

        String loc = standardizeLocale(locale);

        SharedPreferences prefs = PhallainaActivity.get().getSharedPreferences(kPhallainaPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(kPhallainaPrefsLanguage, loc);
        // commit writes the preference synchronously before returning.
        editor.commit();
    }




    public static String getLocale() {


        String defaultLocale = kPhallainaLangDefault;

        Locale currentLocale = PhallainaActivity.get().getResources().getConfiguration().locale;



        if (currentLocale != null)
        {
            defaultLocale = standardizeLocale(currentLocale.getLanguage());

        }




        SharedPreferences prefs = PhallainaActivity.get().getSharedPreferences(kPhallainaPrefs, Context.MODE_PRIVATE);
        String loc = prefs.getString(kPhallainaPrefsLanguage, defaultLocale);


        return loc;
    }



    /**
     * Lowercases the code, keeps its first two characters and falls back to "en" when the result
     * is unsupported or the input is null or empty. For example, "FR_fr" becomes "fr", "de"
     * becomes "en" and null becomes "en".
     */
    private static String standardizeLocale(String rawLoc)
    {
        if (rawLoc == null || rawLoc.isEmpty()) return kPhallainaLangDefault;

        String loc = rawLoc.toLowerCase();

        if (loc.length() > 2) {
            loc = loc.substring(0, 2);
        }

        boolean isSupported = false;
        for (String sloc : supportedLanguages) {
            if (sloc.equals(loc)) {
                isSupported = true;
                break;
            }
        }
        if (!isSupported) {
            loc = kPhallainaLangDefault;
        }

        return loc;
    }

}
