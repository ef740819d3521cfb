/*
 * Checks how PhallainaActivity reacts to lifecycle calls made through Instrumentation. Pausing
 * suspends the player, and resuming restores it with the pause menu shown. A low-memory call
 * reaches the player, and fragments hold an EventBus registration only while their views exist.
 * read launches the app, presses Start and checks the pause menu is hidden, so those tests begin
 * mid-reading. The main looper is idled after calls so queued work runs before the asserts.
 */
package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.fragments.BookmarkListFragment;
import fr.calravex.phallaina.fragments.ControlsFullFragment;
import fr.calravex.phallaina.fragments.ControlsSplashFragment;
import fr.calravex.phallaina.fragments.PurchaseControlFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LifecycleTest extends AppTestCase {

    @Test
    public void leavingAndComingBackSuspendsThenRestoresThePlayerInThePauseMenu() throws Exception {
        PhallainaActivity activity = read();
        // Kept to compare after the surface is rebuilt, where the frame time must stay within
        // 0.002.
        float frameTime = Start.player().frameTime;
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        assertTrue(Start.player().suspended);
        instrumentation.callActivityOnResume(activity);
        // The looper is run so work queued by the resume happens before the player is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Start.player().suspended);
        assertTrue(activity.findViewById(R.id.controls_full).isShown());

        // five seconds away, then the GL surface is made again at the same size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After five idle seconds a new surface must take the GL view's width and keep the earlier
        // frame time.
        Start.surface();
        Start.frames(1);
        assertEquals(activity.glView.getWidth(), Start.player().surfaceWidth, 0);
        assertEquals(frameTime, Start.player().frameTime, 0.002f);
    }

    @Test
    public void fragmentsHearTheBusOnlyWhileTheirViewsExist() throws Exception {
        PhallainaActivity activity = Start.launch();
        Start.frames(20);
        // built again by the system: no bus event reaches them before their views exist
        Object[] early = {new ControlsSplashFragment(), new ControlsFullFragment(), new BookmarkListFragment()};

        // The paywall is registered on the bus while shown and unregistered once dismissed.
        PurchaseControlFragment paywall = activity.presentPurchaseControlView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EventBus.getDefault().isRegistered(paywall));
        paywall.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EventBus.getDefault().isRegistered(paywall));

        // The three fragments built without an activity never had views, so they are checked along
        // with the live ones found here.
        List<Object> fragments = new ArrayList<Object>(Arrays.asList(early));
        fragments.addAll(Arrays.asList(activity.getFragmentManager().findFragmentById(R.id.locale_selector),
                activity.getSupportFragmentManager().findFragmentById(R.id.controls_splash),
                activity.getSupportFragmentManager().findFragmentById(R.id.controls_full),
                BookmarkListTest.list(R.id.controls_splash, R.id.bookmark_list),
                BookmarkListTest.list(R.id.controls_full, R.id.bookmark_list_full)));
        // After destroy none of these may remain registered; each fragment's toString names the
        // one that fails.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        for (Object fragment : fragments) {
            assertFalse(fragment.toString(), EventBus.getDefault().isRegistered(fragment));
        }
    }

    @Test
    public void lowMemoryWarnsThePlayerAndShowsThePauseMenu() throws Exception {
        PhallainaActivity activity = read();
        // onLowMemory is called directly. The player must count exactly one memory warning, and
        // the pause menu must become visible.
        activity.onLowMemory();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Start.player().memoryWarnings);
        assertTrue(activity.findViewById(R.id.controls_full).isShown());
    }

    /**
     * Launches, runs frames until the start button is ready, presses it and asserts the pause menu
     * is hidden, leaving the app in reading mode.
     */
    private static PhallainaActivity read() throws Exception {
        PhallainaActivity activity = Start.launch();
        Start.frames(20);
        click(R.id.buttonResume);
        Start.frames(5);
        assertFalse(activity.findViewById(R.id.controls_full).isShown());
        return activity;
    }
}
