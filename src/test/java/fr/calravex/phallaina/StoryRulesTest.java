/*
 * Checks the story model's position arithmetic and the bookmark rules. A helper builds a story
 * from inline JSON that lists three scenes out of index order, which shows they are laid out by
 * index. Other tests cover which of two stories is newer, clamping between story and scene
 * positions, how a bookmark name is filtered and cut, and when a bookmark reports its position to
 * its delegate while its progression only grows.
 */
package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.calravex.phallaina.models.Bookmark;
import fr.calravex.phallaina.models.Scene;
import fr.calravex.phallaina.models.Story;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StoryRulesTest extends AppTestCase {

    /**
     * The scenes are index 2 (length 5), 3 (length 2) and 1 (length 3). Sorted by index they start
     * at 0, 3 and 8, for a total length of 10. Only version and timestamp vary between stories.
     */
    private static Story story(long version, long timestamp) {
        Story story = new Story();
        story.populate("{\"phallaina_story\":{\"version_code\":" + version + ",\"timestamp\":" + timestamp
                + ",\"scenes\":[{\"index\":2,\"length\":5},{\"index\":3,\"length\":2},{\"index\":1,\"length\":3}]}}");
        return story;
    }

    @Test
    public void scenesAreLaidOutByIndexAndFoundByPosition() {
        Story story = story(1, 1);
        assertEquals(0f, story.getScenePositions()[0], 0f);
        assertEquals(3f, story.getScenePositions()[1], 0f);
        assertEquals(8f, story.getScenePositions()[2], 0f);
        assertEquals(10f, story.getStoryLength(), 0f);
        // Positions outside 0 to 10 are expected to clamp to the first and last scene.
        Scene first = story.getSceneForPosition(-1);
        Scene last = story.getSceneForPosition(99);
        assertEquals(1, first.index);
        assertEquals(3, last.index);
        // Position 3 is the start of index 2, so a scene owns its start, while 2.99 still falls in
        // index 1 (0 to 3).
        assertEquals(2, story.getSceneForPosition(3).index);
        assertEquals(1, story.getSceneForPosition(2.99f).index);
        assertNull(story.getPreviousScene(first));
        assertNull(story.getNextScene(last));
        assertEquals(2, story.getNextScene(first).index);
    }

    @Test
    public void versionCodeDecidesAndTimestampBreaksTies() {
        // A higher version code wins whatever the timestamps. With equal version codes the later
        // timestamp wins, and identical stories are not more recent than each other.
        assertTrue(story(2, 1).isMoreRecentThan(story(1, 9)));
        assertFalse(story(1, 9).isMoreRecentThan(story(2, 1)));
        assertTrue(story(1, 9).isMoreRecentThan(story(1, 1)));
        assertFalse(story(1, 1).isMoreRecentThan(story(1, 9)));
        assertFalse(story(1, 1).isMoreRecentThan(story(1, 1)));
    }

    @Test
    public void scenePositionsAreClampedAndHalfOpen() {
        Scene scene = new Scene();
        scene.start = 10;
        scene.length = 5;
        // A scene that starts at 10 with length 5 covers story positions 10 to 15. Local positions
        // clamp to 0..5 and story positions to 10..15: for example, story 12 maps to local 2, and
        // local 7 maps to story 15.
        assertEquals(0f, scene.localPositionFromStoryPosition(9), 0f);
        assertEquals(2f, scene.localPositionFromStoryPosition(12), 0f);
        assertEquals(5f, scene.localPositionFromStoryPosition(20), 0f);
        assertEquals(10f, scene.storyPositionFromLocalPosition(-1), 0f);
        assertEquals(12f, scene.storyPositionFromLocalPosition(2), 0f);
        assertEquals(15f, scene.storyPositionFromLocalPosition(7), 0f);
        // The range includes the start and excludes the end, so 15 is outside this scene.
        assertTrue(scene.containsPosition(10));
        assertTrue(scene.containsPosition(14.99f));
        assertFalse(scene.containsPosition(15));
        assertFalse(scene.containsPosition(9.99f));
    }

    @Test
    public void bookmarkNameIsCleanedAndCapped() throws Exception {
        Start.launch();
        Bookmark bookmark = new Bookmark();
        // In this case accented letters and punctuation are dropped while spaces stay. "Été à
        // l'île #2!" becomes "t" + " " + " " + "lle" + " 2", giving "t  lle 2".
        bookmark.setName("Été à l'île #2!");
        assertEquals("t  lle 2", bookmark.getName());
        // Names are cut to 20 characters: 10 letters, a space and then KLMNOPQRS, which is 9 more.
        bookmark.setName("abcdefghij KLMNOPQRSTUVWXYZ");
        assertEquals("abcdefghij KLMNOPQRS", bookmark.getName());
    }

    @Test
    public void progressionOnlyGrowsAndPositionSavesAfterTwoScreens() throws Exception {
        Start.launch();
        Bookmark bookmark = new Bookmark();
        final List<Float> saved = new ArrayList<Float>();
        // The delegate records each position report; the other two callbacks are not checked here.
        bookmark.delegate = new Bookmark.BookmarkDelegate() {
            public void bookmarkMetaDataDidChange(Bookmark b) {
            }

            public void bookmarkSceneDidChange(Bookmark b) {
            }

            public void bookmarkPositionDidChange(Bookmark b) {
                saved.add(b.getStoryPosition());
            }
        };
        // Expected reports: at 4.5 but not at 4; at 8.6 (4.1 past 4.5) but not at 8.5 (exactly 4
        // past); back at 4.5 (4.1 below 8.6); and not at 2 (2.5 below). So a move must exceed 4
        // from the last report.
        for (float position : new float[] {4, 4.5f, 8.5f, 8.6f, 4.5f, 2}) {
            bookmark.setStoryPosition(position);
        }
        assertEquals("[4.5, 8.6, 4.5]", saved.toString());
        // The position follows the last call down to 2, while progression keeps the highest
        // position seen, 8.6.
        assertEquals(2f, bookmark.getStoryPosition(), 0f);
        assertEquals(8.6f, bookmark.getStoryProgression(), 0f);
    }
}
