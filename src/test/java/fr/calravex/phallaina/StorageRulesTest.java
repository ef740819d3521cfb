/*
 * Checks how the app keeps data on disk: the locale reduced to a supported two-letter code, when
 * the story pack must be unpacked given the expansion file and the unpacked version marker,
 * unpacking one scene pack from the assets, and a zip extractor that must keep entries inside its
 * target folder and drop hidden files. Tests that need the app call Start.launch first and use its
 * Context to find the storage folders. The zip test writes into a temporary folder instead.
 */
package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import fr.calravex.phallaina.core.UserSettings;
import fr.calravex.phallaina.models.Scene;
import fr.calravex.phallaina.models.Story;
import fr.calravex.phallaina.utils.PHStoryPack;
import fr.calravex.phallaina.utils.ScenePackManager;
import fr.calravex.phallaina.utils.ZipDecompress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageRulesTest extends AppTestCase {

    /**
     * JUnit makes a new empty folder before each test and deletes it afterwards, so the unzip
     * output and anything that escapes it never outlive the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders, then replaces the file's content with the text in UTF-8.
     * The tests use it to fake the expansion file, the version marker and the story file.
     */
    private static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void localeIsStoredAsASupportedTwoLetterCode() throws Exception {
        Start.launch();
        // The test expects fr_FR to keep its language part and de, which is not supported, to fall
        // back to en. FR-ca should also give fr, so the code must be lowercased and a hyphen must
        // split like an underscore.
        UserSettings.setLocale("fr_FR");
        assertEquals("fr", UserSettings.getLocale());
        UserSettings.setLocale("de");
        assertEquals("en", UserSettings.getLocale());
        UserSettings.setLocale("FR-ca");
        assertEquals("fr", UserSettings.getLocale());
    }

    @Test
    public void storyIsUnpackedOnlyWhenMissingOrAtAnotherVersion() throws Exception {
        Context ctx = Start.launch();
        // With no expansion file present yet, nothing is expected to need unpacking.
        assertFalse(ScenePackManager.shouldUnpackStory());
        // Places a main expansion file for version 104 in the OBB folder. After sync the pack
        // should see it, and unpacking becomes wanted.
        write(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, 104)), "pack");
        PHStoryPack.get().sync();
        assertTrue(ScenePackManager.shouldUnpackStory());
        // A version marker alone is not enough: the story counts as unpacked only once the story
        // file also exists and the marker matches 104.
        write(ScenePackManager.getStoryVersionFilePath(), "104");
        assertFalse(ScenePackManager.isStoryUnpacked());
        write(ScenePackManager.getStoryfilePath(), "{}");
        assertTrue(ScenePackManager.isStoryUnpacked());
        assertFalse(ScenePackManager.shouldUnpackStory());
        // Rewriting the marker to 103 makes the unpacked copy stale against the 104 pack, so the
        // story must be unpacked again.
        write(ScenePackManager.getStoryVersionFilePath(), "103");
        assertFalse(ScenePackManager.isStoryUnpacked());
        assertTrue(ScenePackManager.shouldUnpackStory());
    }

    @Test
    public void scenePackIsUnpackedFromAssets() throws Exception {
        Context ctx = Start.launch();
        // The first scene is expected to unpack into scenes/shore under the app's external files
        // folder, and the returned path names that folder.
        File shore = new File(ctx.getExternalFilesDir(null), "scenes/shore");
        assertEquals(shore.getPath(), ScenePackManager.unpackScene(Story.get().getSceneForPosition(0)));
        assertTrue(new File(shore, "background.png").isFile());
        // A scene whose pack file is absent from the assets is expected to give null.
        Scene missing = new Scene();
        missing.scenePackFile = "scenes/missing.zip";
        assertNull(ScenePackManager.unpackScene(missing));
    }

    @Test
    public void unzipSkipsEntriesOutsideTheTargetAndHiddenFiles() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Two names climb out of the target through "..", two are hidden files (one at the
            // top, one in a folder), one is a bare directory entry, and only dir/ok.txt is an
            // ordinary file.
            for (String name : new String[] {"../evil.txt", "a/../../evil2.txt", ".hidden", "dir/.DS_Store", "empty/", "dir/ok.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Directory entries get no data. Every other entry stores its own name as content,
                // so the read-back below can check it.
                if (!name.endsWith("/")) {
                    zip.write(name.getBytes("UTF-8"));
                }
                zip.closeEntry();
            }
        }
        File out = tmp.newFolder("out");
        // unzip is still expected to report success although four entries are dropped.
        assertTrue(new ZipDecompress(new ByteArrayInputStream(bytes.toByteArray()), out.getPath()).unzip());
        assertEquals("dir/ok.txt", new String(Files.readAllBytes(new File(out, "dir/ok.txt").toPath()), "UTF-8"));
        assertTrue(new File(out, "empty").isDirectory());
        // out sits directly under the temporary root, so "../evil.txt" would land at root/evil.txt
        // and "a/../../evil2.txt" at root/evil2.txt; neither may exist.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "evil2.txt").exists());
        assertFalse(new File(out, ".hidden").exists());
        assertFalse(new File(out, "dir/.DS_Store").exists());
    }
}
