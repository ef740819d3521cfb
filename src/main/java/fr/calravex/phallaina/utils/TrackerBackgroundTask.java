/*
 * Logs one analytics event off the UI thread: the first execute argument is passed to
 * PHAnalytics.hit, then echoed to the debug log.
 */
package fr.calravex.phallaina.utils;

import android.os.AsyncTask;
import android.util.Log;

public class TrackerBackgroundTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        String screenName = params[0];
        PHAnalytics.hit(screenName);
        Log.d("phallaina", "TRACKED " + screenName);
        return null;
    }
}
