package fr.calravex.phallaina;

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
        if (PhallainaActivity.get() != null) {
            reset(StoryController.class, BookmarkRepository.class, CorePlayer.class);
        }
        if (PhallainaActivity.get() != null || SplashActivity.get() != null) {
            reset(PHStoryPack.class);
        }
        reset(Story.class, PurchaseController.class, PhallainaActivity.class, SplashActivity.class);
        setStatic(EventBus.class, "defaultInstance", null);
        BillingClient.clearStore();
    }

    private static void reset(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            setStatic(type, "instance", null);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
