/*
 * Exercises the rules the story controller and CorePlayer follow while reading. These cover when
 * reaching a scene end loads the next or previous scene, where a failed load falls back to, how a
 * rebuilt controller takes over the EventBus, how a second scene request waits, and how
 * TimelineView maps story positions to points and back. moveTo writes a scene-local position into
 * the ShadowCorePlayer and runs frames so the controller reacts to it. bookmark reads the story
 * position of the controller's current bookmark.
 */
package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.core.CorePlayer;
import fr.calravex.phallaina.core.ShadowCorePlayer;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.events.PlayerSceneLoadErrorEvent;
import fr.calravex.phallaina.fragments.ControlsFullFragment;
import fr.calravex.phallaina.fragments.StoryMapFragment;
import fr.calravex.phallaina.models.Story;
import fr.calravex.phallaina.views.TimelineView;

import org.junit.Test;

public class ControllerRulesTest extends AppTestCase {

    /**
     * Returns the player after the frames so the caller can check which scene is then loaded and
     * where.
     */
    private static ShadowCorePlayer moveTo(float scenePosition, int frames) throws Exception {
        Start.player().position = scenePosition;
        Start.frames(frames);
        return Start.player();
    }

    private static float bookmark() {
        return StoryController.get().getBookmark().getStoryPosition();
    }

    @Test
    public void sceneEndsSwitchScenesOnlyPastHalfATransition() throws Exception {
        Start.launch();
        Start.frames(20);
        // Scene-local 29 keeps shore loaded with the bookmark at 29. At 29.01 lighthouse loads and
        // the bookmark becomes 30, so the switch point lies between those two values.
        assertTrue(moveTo(29f, 3).scenePath.endsWith("scenes/shore"));
        assertEquals(29f, bookmark(), 0f);
        assertTrue(moveTo(29.01f, 5).scenePath.endsWith("scenes/lighthouse"));
        assertEquals(30f, bookmark(), 0f);
        // Going backwards, -1 inside lighthouse stays there, while -1.01 goes back to shore and
        // places the player at 28.5 in shore's own positions.
        assertTrue(moveTo(-1f, 3).scenePath.endsWith("scenes/lighthouse"));
        ShadowCorePlayer player = moveTo(-1.01f, 5);
        assertTrue(player.scenePath.endsWith("scenes/shore"));
        assertEquals(28.5f, player.position, 0f);
    }

    @Test
    public void failedSceneLoadReturnsToLastReadablePosition() throws Exception {
        Start.launch();
        Start.frames(20);
        moveTo(10f, 2);
        // Pointing the scene at story 30 to a missing pack makes its load fail. Moving to 29.5
        // requests it, and the player reloads shore at 10, the last position the bookmark held.
        Story.get().getSceneForPosition(30).scenePackFile = "scenes/missing.zip";
        ShadowCorePlayer player = moveTo(29.5f, 6);
        assertTrue(player.sceneLoaded);
        assertTrue(player.scenePath.endsWith("scenes/shore"));
        assertEquals(10f, player.position, 0f);
        assertEquals(10f, bookmark(), 0f);
    }

    @Test
    public void aRebuiltControllerReplacesTheOldOneOnTheBus() throws Exception {
        Start.launch();
        StoryController old = StoryController.get();
        // Start.surface builds a new controller. The old instance must be unregistered from the
        // default EventBus and only the new one registered.
        Start.surface();
        assertNotSame(old, StoryController.get());
        assertFalse(EventBus.getDefault().isRegistered(old));
        assertTrue(EventBus.getDefault().isRegistered(StoryController.get()));
    }

    @Test
    public void aSceneRequestedWhileAnotherLoadsWaitsForIt() throws Exception {
        Start.launch();
        Start.frames(20);
        LoadErrors errors = new LoadErrors();
        EventBus.getDefault().register(errors);
        // Requests the scene at 80, then asks for the one at 125 while assets are flagged as not
        // loaded. No PlayerSceneLoadErrorEvent may be posted, and storm must be loaded once the
        // assets are marked loaded.
        CorePlayer.get().shouldLoadScene(Story.get().getSceneForPosition(80), 0);
        Start.frames(1);
        Start.player().assetsLoaded = false;
        CorePlayer.get().shouldLoadScene(Story.get().getSceneForPosition(125), 0);
        Start.frames(2);
        Start.player().assetsLoaded = true;
        Start.frames(3);
        assertEquals(0, errors.count);
        assertTrue(Start.player().scenePath.endsWith("scenes/storm"));
    }

    /**
     * Counts PlayerSceneLoadErrorEvent posts. EventBus delivers to the public onEvent method
     * matching the event's type.
     */
    public static class LoadErrors {
        int count;

        public void onEvent(PlayerSceneLoadErrorEvent e) {
            count++;
        }
    }

    @Test
    public void timelinePointsMapBackAndSnapToChapters() throws Exception {
        PhallainaActivity activity = Start.launch();
        Start.frames(20);
        click(R.id.buttonResume);
        Start.frames(5);
        tap();
        Start.frames(15);
        ControlsFullFragment controls = (ControlsFullFragment) activity.getSupportFragmentManager().findFragmentById(R.id.controls_full);
        TimelineView timeline = ((StoryMapFragment) controls.getChildFragmentManager().findFragmentById(R.id.story_map)).timelineView;
        assertTrue(timeline.getWidth() > 0);
        // Converting these positions to points and back must return them within 0.05.
        for (float p : new float[] {20, 60, 100, 125, 170}) {
            assertEquals(p, timeline.timelinePositionAtPoint(timeline.pointForTimelinePosition(p)), 0.05f);
        }
        // 70.6 maps back to exactly 70, so a point near that chapter snaps to it, while 72 keeps
        // its own value.
        assertEquals(70f, timeline.timelinePositionAtPoint(timeline.pointForTimelinePosition(70.6f)), 0f);
        assertEquals(72f, timeline.timelinePositionAtPoint(timeline.pointForTimelinePosition(72f)), 0.05f);

        // drawn, then resized: the chapter dots follow the wave
        timeline.draw(new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)));
        // After a first draw the view is halved in size and drawn again. The pixel at the newly
        // computed point for 70 must carry the timeline color, so the dot moved with the resize.
        timeline.layout(0, 0, timeline.getWidth() / 2, timeline.getHeight() / 2);
        Bitmap shot = Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888);
        timeline.draw(new Canvas(shot));
        PointF reef = timeline.pointForTimelinePosition(70);
        assertEquals(timeline.getColor(), shot.getPixel((int) reef.x, (int) reef.y));
    }
}
