/*
 * Reads the story through touch. Swipes across the view move the reading position, scenes change
 * at their ends, and the bookmark follows and is saved to disk. In the pause menu, the story map
 * picks a new position to resume from. read starts reading from the splash, and swipe drags
 * horizontally and runs frames. touch taps the map at a story position's point, and saved polls
 * the bookmarks file. Positions checked with bookmark are story positions of the controller's
 * current bookmark.
 */
package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;

import fr.calravex.phallaina.core.CorePlayer;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.fragments.ControlsFullFragment;
import fr.calravex.phallaina.fragments.StoryMapFragment;
import fr.calravex.phallaina.models.Bookmark;

import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class ReadingTest extends AppTestCase {

    @Test
    public void swipesMoveThroughTheScenesAndTheBookmarkFollows() throws Exception {
        read();
        // A drag from 0.9 to 0.1 of the width moves forward from 0 to 1.1, and the player and
        // bookmark agree.
        swipe(0.9f, 0.1f);
        assertEquals(1.1f, Start.player().position, 0.01f);
        assertEquals(1.1f, bookmark(), 0.01f);
        // From 28.5 in shore one forward swipe crosses into lighthouse, which sets the bookmark to
        // 30 and writes 30 to the file.
        CorePlayer.get().setPosition(28.5f);
        swipe(0.9f, 0.1f);
        assertTrue(Start.player().scenePath.endsWith("scenes/lighthouse"));
        assertEquals(30f, bookmark(), 0.01f);
        assertEquals(30f, saved(30f), 0.01f);
        // Swiping back returns to shore at 28.5.
        swipe(0.1f, 0.9f);
        assertTrue(Start.player().scenePath.endsWith("scenes/shore"));
        assertEquals(28.5f, bookmark(), 0.01f);
    }

    @Test
    public void theStoryEndsStayInTheirScene() throws Exception {
        read();
        // A backward swipe at the very start keeps shore loaded and the bookmark at 0.
        swipe(0.1f, 0.9f);
        assertTrue(Start.player().scenePath.endsWith("scenes/shore"));
        assertEquals(0f, bookmark(), 0f);
        // After jumping to 180, two forward swipes stay in abyss, the bookmark stops at 182, and
        // playback continues.
        StoryController.get().jumpToStoryPosition(180f, true);
        Start.frames(5);
        swipe(0.9f, 0.1f);
        swipe(0.9f, 0.1f);
        assertTrue(Start.player().scenePath.endsWith("scenes/abyss"));
        assertEquals(182f, bookmark(), 0f);
        assertTrue(Start.player().playing);
    }

    @Test
    public void aSceneThatFailsToLoadKeepsTheReaderInTheCurrentOne() throws Exception {
        read();
        // a file where lighthouse would be unpacked makes its load fail
        new File(Start.player().scenePath.replace("shore", "lighthouse")).createNewFile();
        CorePlayer.get().setPosition(28.5f);
        Start.frames(1);
        swipe(0.9f, 0.1f);
        assertTrue(Start.player().scenePath.endsWith("scenes/shore"));
        assertEquals(28.5f, bookmark(), 0.01f);
    }

    @Test
    public void pauseMenuPicksAPositionOnTheStoryMapAndResumesThere() throws Exception {
        PhallainaActivity activity = read();
        // A tap pauses playback and shows the full controls without the splash controls. The reset
        // button is hidden here and appears later, after resuming from the map.
        tap();
        assertFalse(Start.player().playing);
        assertTrue(activity.findViewById(R.id.controls_full).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.controls_splash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonResetPlayingFull).getVisibility());
        // A swipe while paused resumes playback and hides the pause menu.
        swipe(0.9f, 0.1f);
        assertTrue(Start.player().playing);
        assertFalse(activity.findViewById(R.id.controls_full).isShown());
        tap();
        StoryMapFragment map = storyMap(activity);
        // The map opens at the current position, 1.1. Touching at 70.3 snaps to 70, while 85 keeps
        // roughly its own value.
        assertEquals(1.1f, map.getNewPosition(), 0.01f);
        touch(map, 70.3f);
        assertEquals(70f, map.getNewPosition(), 0f);
        touch(map, 85f);
        float picked = map.getNewPosition();
        assertEquals(85f, picked, 1f);
        // Resuming from the map jumps into reef at the picked position, within 0.6, and hides the
        // menu.
        click(R.id.buttonResumeFull);
        Start.frames(5);
        assertTrue(Start.player().scenePath.endsWith("scenes/reef"));
        assertEquals(picked, bookmark(), 0.6f);
        assertTrue(Start.player().playing);
        assertFalse(activity.findViewById(R.id.controls_full).isShown());
        tap();
        assertTrue(activity.findViewById(R.id.buttonResetPlayingFull).isShown());
        // Once shown, the reset button opens the bookmark_reset dialog.
        click(R.id.buttonResetPlayingFull);
        assertTrue(dialog("bookmark_reset").isShowing());
    }

    private static PhallainaActivity read() throws Exception {
        PhallainaActivity activity = Start.launch();
        Start.frames(20);
        click(R.id.buttonResume);
        Start.frames(5);
        return activity;
    }

    /**
     * Drags between fractions of the width, then runs five frames so the controller can react.
     */
    private static void swipe(float fromX, float toX) throws Exception {
        drag(fromX, toX);
        Start.frames(5);
    }

    private static float bookmark() {
        return StoryController.get().getBookmark().getStoryPosition();
    }

    /**
     * Polls the file up to 40 times, 50 ms apart, until the first entry's position is within 0.01
     * of expected. A missing or unreadable file gives NaN, which never passes the compare, so
     * polling goes on. The last value is returned so a failing assert shows it.
     */
    private static float saved(float expected) throws Exception {
        float position = Float.NaN;
        for (int i = 0; i < 40 && !(Math.abs(position - expected) < 0.01f); i++) {
            Thread.sleep(50);
            try (InputStreamReader in = new InputStreamReader(PhallainaActivity.get().openFileInput("phallaina_bookmarks.json"))) {
                position = new Gson().fromJson(in, Bookmark[].class)[0].getStoryPosition();
            } catch (Exception e) {
                position = Float.NaN;
            }
        }
        return position;
    }

    private static StoryMapFragment storyMap(PhallainaActivity activity) {
        ControlsFullFragment controls = (ControlsFullFragment) activity.getSupportFragmentManager().findFragmentById(R.id.controls_full);
        return (StoryMapFragment) controls.getChildFragmentManager().findFragmentById(R.id.story_map);
    }

    /**
     * Converts a story position to a timeline point and adds the timeline's offset inside the map
     * view. It then sends a down and an up there through dispatchTouchEvent so the map's own touch
     * handling runs.
     */
    private static void touch(StoryMapFragment map, float position) {
        PointF point = map.timelineView.pointForTimelinePosition(position);
        float x = point.x + map.timelineView.getX();
        float y = point.y + map.timelineView.getY();
        long time = SystemClock.uptimeMillis();
        map.view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        map.view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
