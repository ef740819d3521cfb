/*
 * Checks that BookmarkRepository writes bookmarks to phallaina_bookmarks.json and reads them back
 * on the next launch. Tests either write that file by hand before launch or poll it with
 * awaitSaved until the expected text shows up, because the write is not finished when the setter
 * returns. On reading, entries are ordered by lastupdate with the newest first, empty or missing
 * names get numbered defaults, and the newest entry becomes the StoryController bookmark.
 */
package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.calravex.phallaina.core.BookmarkRepository;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.models.Bookmark;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BookmarkRepositoryTest extends AppTestCase {

    @Test
    public void savedBookmarksAreReadBackAtTheNextStart() throws Exception {
        Start.launch();
        // Setting the launch bookmark's lastupdate to 1000 puts it behind the one created next, so
        // after the reload Lighthouse comes first.
        BookmarkRepository.get().getBookmarks().get(0).setLastUpdate(1000);
        Bookmark second = BookmarkRepository.get().createBookmark();
        second.setName("Lighthouse");
        second.setStoryPosition(45);
        // The test waits for the file to contain the position 45.0 before resetting, so the second
        // launch reads the finished save.
        awaitSaved("45.0");
        resetSingletons();
        Start.launch();
        Start.frames(20);
        List<Bookmark> read = BookmarkRepository.get().getBookmarks();
        assertEquals(2, read.size());
        assertEquals("Lighthouse", read.get(0).getName());
        assertEquals(45, read.get(0).getStoryPosition(), 0);
        assertEquals("Bookmark 1", read.get(1).getName());
        // The controller resumes at the newest bookmark's position, to within one unit.
        assertEquals(45, StoryController.get().getStoryPosition(), 1);
    }

    @Test
    public void fileIsSortedNewestFirstAndMissingNamesFixed() throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(FILE, 0)) {
            // The four entries have lastupdate 100, 300, 50 and 200. Sorted newest first they are
            // 300 (no name key), Mid, Old, then 50 (empty name). The two unnamed ones are given
            // Bookmark 2 and Bookmark 3 in that order.
            out.write(("[" + entry("\"name\":\"Old\",", 100) + "," + entry("", 300) + ","
                    + entry("\"name\":\"\",", 50) + "," + entry("\"name\":\"Mid\",", 200) + "]").getBytes());
        }
        Start.launch();
        List<Bookmark> read = BookmarkRepository.get().getBookmarks();
        String names = "";
        for (Bookmark bookmark : read) {
            names += bookmark.getName() + ";";
        }
        assertEquals("Bookmark 2;Mid;Old;Bookmark 3;", names);
        assertSame(read.get(0), StoryController.get().getBookmark());
    }

    @Test
    public void defaultNamesUnknownRemovalAndFallbackCreation() throws Exception {
        Start.launch();
        BookmarkRepository repository = BookmarkRepository.get();
        Bookmark first = repository.getBookmarks().get(0);
        // With one bookmark already present, the next default name is Bookmark 2.
        assertEquals("Bookmark 2", repository.createBookmark().getName());
        awaitSaved("Bookmark 2");
        File file = PhallainaActivity.get().getFileStreamPath(FILE);
        // The file is deleted so that any save caused by the next removal would show up as a new
        // file.
        assertTrue(file.delete());
        // Removing a bookmark the repository does not hold leaves the list unchanged and writes no
        // file. The sleep gives such a save time to appear.
        repository.removeBookmark(new Bookmark());
        Thread.sleep(200);
        assertEquals(2, repository.getBookmarks().size());
        assertFalse(file.exists());

        repository.removeBookmark(repository.getBookmarks().get(1));
        // Removing every bookmark leaves exactly one newly created bookmark, named Bookmark 1,
        // which the controller now uses.
        repository.removeBookmark(repository.getBookmarks().get(0));
        assertEquals(1, repository.getBookmarks().size());
        Bookmark created = repository.getMostRecentBookmark();
        assertNotSame(first, created);
        assertSame(created, StoryController.get().getBookmark());
        assertEquals("Bookmark 1", created.getName());
    }

    private static final String FILE = "phallaina_bookmarks.json";

    /**
     * Builds one JSON object. The name fragment is inserted raw, so passing "" omits the name key,
     * and the uuid is derived from lastUpdate so each entry differs.
     */
    private static String entry(String name, long lastUpdate) {
        return "{" + name + "\"uuid\":\"u" + lastUpdate + "\",\"colorid\":1,\"position\":3,\"progression\":3,\"lastupdate\":" + lastUpdate + "}";
    }

    /**
     * Polls up to 100 times, 20 ms apart (about two seconds), for the file to contain text, then
     * fails with that text.
     */
    private static void awaitSaved(String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            File file = PhallainaActivity.get().getFileStreamPath(FILE);
            if (file.exists() && new String(Files.readAllBytes(file.toPath())).contains(text)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not saved: " + text);
    }
}
