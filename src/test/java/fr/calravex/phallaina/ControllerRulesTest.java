package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import fr.calravex.phallaina.core.ShadowCorePlayer;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.fragments.ControlsFullFragment;
import fr.calravex.phallaina.fragments.StoryMapFragment;
import fr.calravex.phallaina.models.Story;
import fr.calravex.phallaina.views.TimelineView;

import org.junit.Test;

public class ControllerRulesTest extends AppTestCase {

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
        assertTrue(moveTo(29f, 3).scenePath.endsWith("scenes/shore"));
        assertEquals(29f, bookmark(), 0f);
        assertTrue(moveTo(29.01f, 5).scenePath.endsWith("scenes/lighthouse"));
        assertEquals(30f, bookmark(), 0f);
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
        Story.get().getSceneForPosition(30).scenePackFile = "scenes/missing.zip";
        ShadowCorePlayer player = moveTo(29.5f, 6);
        assertTrue(player.sceneLoaded);
        assertTrue(player.scenePath.endsWith("scenes/shore"));
        assertEquals(10f, player.position, 0f);
        assertEquals(10f, bookmark(), 0f);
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
        for (float p : new float[] {20, 60, 100, 125, 170}) {
            assertEquals(p, timeline.timelinePositionAtPoint(timeline.pointForTimelinePosition(p)), 0.05f);
        }
        assertEquals(70f, timeline.timelinePositionAtPoint(timeline.pointForTimelinePosition(70.6f)), 0f);
        assertEquals(72f, timeline.timelinePositionAtPoint(timeline.pointForTimelinePosition(72f)), 0.05f);
    }
}
