/*
 * Covers how the splash gets the story content. With no expansion file, the downloader service is
 * started and the bundled assets are read. With one, the zip is unpacked and its story.json is
 * used. writeExpansionFile builds a minimal version 104 expansion zip holding one scene whose pack
 * is under packs/one. The version file written on unpacking decides whether later launches unpack
 * again. startedService reads the next service start Robolectric recorded for a context.
 */
package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.Helpers;

import fr.calravex.phallaina.models.Story;
import fr.calravex.phallaina.utils.PHAlarmReceiver;
import fr.calravex.phallaina.utils.PHDownloaderService;
import fr.calravex.phallaina.utils.ScenePackManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SplashTest extends AppTestCase {

    /**
     * A one-scene story with version_code 105, used to tell the unpacked story apart from the
     * assets.
     */
    private static final String STORY = "{\"phallaina_story\": {\"version_code\": 105, \"scenes\": [{\"index\": 1, \"name\": \"one\","
            + " \"length\": 30, \"icon\": \"icons/shore.png\", \"scenepack\": \"packs/one\"}]}}";

    @Test
    public void withNoStoryPackTheSplashAsksTheDownloaderAndReadsTheAssets() throws Exception {
        Start.launch();

        // No expansion file exists, so the splash starts PHDownloaderService and finishes, and the
        // five-scene story comes from the assets.
        assertEquals(PHDownloaderService.class.getName(), startedService(SplashActivity.get()));
        assertTrue(SplashActivity.get().isFinishing());
        assertTrue(Story.get().isFromAssets());
        assertEquals(5, Story.get().getSceneCount());
    }

    @Test
    public void anExpansionFileIsUnpackedAndItsStoryRead() throws Exception {
        writeExpansionFile();
        Start.launch();
        Start.frames(20);

        // With the zip present, no service is started, and the loaded scene path points into the
        // unpacked phallaina_story folder.
        assertNull(startedService(SplashActivity.get()));
        assertFalse(Story.get().isFromAssets());
        assertEquals(105, Story.get().versionCode);
        assertTrue(Start.player().sceneLoaded);
        assertTrue(Start.player().scenePath.endsWith("phallaina_story/packs/one"));
    }

    @Test
    public void theStoryIsUnpackedAgainOnlyWhenItsVersionChanges() throws Exception {
        writeExpansionFile();
        Start.launch();
        // A marker file in the story folder shows whether it was unpacked again. It survives a
        // relaunch with the same version and is gone after one with a different stored version.
        File marker = new File(ScenePackManager.getStoryDir(), "marker");
        String version = ScenePackManager.getStoryVersionFilePath();
        assertTrue(marker.createNewFile());

        relaunch();
        assertTrue(marker.exists());

        // Writing 103 into the version file, which differs from the zip's 104, makes
        // shouldUnpackStory true. After the relaunch unpacks again, it is false.
        try (FileOutputStream out = new FileOutputStream(version)) {
            out.write("103".getBytes());
        }
        assertTrue(ScenePackManager.shouldUnpackStory());
        relaunch();
        assertFalse(marker.exists());
        assertFalse(ScenePackManager.shouldUnpackStory());
    }

    @Test
    public void theAlarmRestartsTheDownloaderOnlyWhileTheExpansionFileIsMissing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The alarm receiver starts the downloader while the file is missing. Once the file is
        // written, no start is recorded.
        new PHAlarmReceiver().onReceive(context, new Intent());
        assertEquals(PHDownloaderService.class.getName(), startedService(context));

        writeExpansionFile();
        new PHAlarmReceiver().onReceive(context, new Intent());
        assertNull(startedService(context));
    }

    private void relaunch() throws Exception {
        resetSingletons();
        Start.launch();
    }

    private static String startedService(Context context) {
        // Takes the next recorded service start off Robolectric's queue, so each call sees a newer
        // one. Returns null when none is left.
        Intent intent = shadowOf((ContextWrapper) context).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void writeExpansionFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The path comes from the downloader library helpers for the main expansion file of
        // version 104, and its parent folders are created first.
        File file = new File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, 104)));
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            String[][] entries = {{"story.json", STORY}, {"version", "104"}, {"packs/one/scene.bin", "scene"}};
            for (String[] entry : entries) {
                // Every entry is placed under phallaina_story/, the folder whose unpacked contents
                // the app reads.
                zip.putNextEntry(new ZipEntry("phallaina_story/" + entry[0]));
                zip.write(entry[1].getBytes());
            }
        }
    }
}
