/*
 * Shows the launch layout, starts analytics, sends the splash hit and runs StoryPreparationTask.
 * The task syncs the story pack off the UI thread and then either unpacks it into the cache
 * directory or asks the expansion downloader for it. Then, on the UI thread, it opens
 * PhallainaActivity and finishes the splash whatever the outcome.
 */
package fr.calravex.phallaina;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import fr.calravex.phallaina.utils.PHAnalytics;
import fr.calravex.phallaina.utils.PHDownloaderService;
import fr.calravex.phallaina.utils.PHStoryPack;
import fr.calravex.phallaina.utils.ScenePackManager;
import fr.calravex.phallaina.utils.TrackerBackgroundTask;
import fr.calravex.phallaina.utils.ZipDecompress;

/**
 * Launch screen: prepares the story off the UI thread, then opens PhallainaActivity.
 */
public class SplashActivity extends Activity {

    private static SplashActivity instance = null;

    public static SplashActivity get() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_splash);

        PHAnalytics.initTracker(this);
        new TrackerBackgroundTask().execute(PHAnalytics.kPHAnalyticsSplashScreen);

        new StoryPreparationTask().execute();
    }

    /**
     * Unpacks the story pack when it is not unpacked at the pack's version; with no pack, the
     * expansion downloader is asked for it and the story bundled in the assets is read.
     */
    private class StoryPreparationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            PHStoryPack.get().sync();

            if (PHStoryPack.get().isValid()) {
                if (ScenePackManager.shouldUnpackStory()) {
                    // The old unpacked story directory goes first, so files from an earlier unpack
                    // do not stay beside the new ones.
                    ScenePackManager.deleteStoryDir();
                    new ZipDecompress(PHStoryPack.get().getInputStream(), ScenePackManager.getCacheDir()).unzip();
                }
            } else {
                // The downloader's notification reopens the splash through this intent.
                // FLAG_UPDATE_CURRENT reuses the one pending intent for request code 0 and
                // refreshes its extras.
                Intent relaunch = new Intent(SplashActivity.this, SplashActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(SplashActivity.this, 0, relaunch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    DownloaderClientMarshaller.startDownloadServiceIfRequired(SplashActivity.this, pendingIntent, PHDownloaderService.class);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs whether or not the pack was valid; a started download is not waited for.
            startActivity(new Intent(SplashActivity.this, PhallainaActivity.class));
            finish();
        }
    }
}
