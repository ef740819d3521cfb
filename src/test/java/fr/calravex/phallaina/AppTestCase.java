package fr.calravex.phallaina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.core.BookmarkRepository;
import fr.calravex.phallaina.core.CorePlayer;
import fr.calravex.phallaina.core.PurchaseController;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.models.Story;
import fr.calravex.phallaina.utils.PHStoryPack;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of the app's tests: the singletons and the default bus outlive an activity in one JVM, so
 * each test leaves none behind.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    /**
     * Run after each test, while its activity still gives the singletons a context to be built
     * from (touching a class may build its instance).
     */
    @After
    public void resetSingletons() throws Exception {
        // Guarded by the activities because those classes need one to build from; see the comment
        // above.
        if (PhallainaActivity.get() != null) {
            reset(StoryController.class, BookmarkRepository.class, CorePlayer.class);
        }
        if (PhallainaActivity.get() != null || SplashActivity.get() != null) {
            reset(PHStoryPack.class);
        }
        // The activity instances are cleared last, because the checks above read them.
        reset(Story.class, PurchaseController.class, PhallainaActivity.class, SplashActivity.class);
        // A fresh default bus, so no subscriber from this test's activity receives the next test's
        // events.
        setStatic(EventBus.class, "defaultInstance", null);
        BillingClient.clearStore();
    }

    private static void reset(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            // Each class passed here must declare a static field named "instance"; otherwise
            // teardown fails with NoSuchFieldException.
            setStatic(type, "instance", null);
        }
    }

    /** A touch on the screen, dragged from x0 to x1 (in screen widths) at mid-height. */
    static void drag(float fromX, float toX) {
        View screen = PhallainaActivity.get().getWindow().getDecorView();
        float width = screen.getWidth();
        float y = screen.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Down, move and up, 10 ms apart; with equal ends this is a tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX * width, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX * width, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX * width, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap() {
        drag(0.5f, 0.5f);
    }

    static void click(int id) {
        PhallainaActivity.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window of the dialog shown under this tag. */
    static Dialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) PhallainaActivity.get().getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment holds the tag.
        return fragment == null ? null : fragment.getDialog();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // The instance fields are private.
        field.setAccessible(true);
        field.set(null, value);
    }
}
