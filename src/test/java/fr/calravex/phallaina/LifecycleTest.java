package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

public class LifecycleTest extends AppTestCase {

    @Test
    public void leavingAndComingBackSuspendsThenRestoresThePlayerInThePauseMenu() throws Exception {
        PhallainaActivity activity = read();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        assertTrue(Start.player().suspended);
        instrumentation.callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Start.player().suspended);
        assertTrue(activity.findViewById(R.id.controls_full).isShown());
    }

    @Test
    public void lowMemoryWarnsThePlayerAndShowsThePauseMenu() throws Exception {
        PhallainaActivity activity = read();
        activity.onLowMemory();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Start.player().memoryWarnings);
        assertTrue(activity.findViewById(R.id.controls_full).isShown());
    }

    private static PhallainaActivity read() throws Exception {
        PhallainaActivity activity = Start.launch();
        Start.frames(20);
        click(R.id.buttonResume);
        Start.frames(5);
        assertFalse(activity.findViewById(R.id.controls_full).isShown());
        return activity;
    }
}
