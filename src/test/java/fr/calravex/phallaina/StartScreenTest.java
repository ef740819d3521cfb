package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;

public class StartScreenTest extends AppTestCase {

    @Test
    public void startButtonIsRevealedOnceTheFirstSceneLoads() throws Exception {
        PhallainaActivity activity = Start.launch();
        Start.frames(20);

        Button start = (Button) activity.findViewById(R.id.buttonResume);
        assertTrue(start.isShown());
        assertEquals("START", start.getText().toString());
        assertEquals(1f, start.getAlpha(), 0.01f);
        assertTrue(Start.player().scenePath.endsWith("scenes/shore"));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonResetPlaying).getVisibility());
    }
}
