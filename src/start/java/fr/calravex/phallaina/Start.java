package fr.calravex.phallaina;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amplitude.api.Amplitude;

import fr.calravex.phallaina.core.CorePlayer;
import fr.calravex.phallaina.core.GLRenderer;
import fr.calravex.phallaina.core.ShadowCorePlayer;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.models.Bookmark;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The start under Robolectric (mvn -q test-compile exec:exec): opens the splash, follows it into
 * PhallainaActivity, plays the GL thread's part (the renderer's surface calls, then frames on a
 * thread of its own), prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static PhallainaActivity activity;
    private static ExecutorService glThread;
    private static GLRenderer renderer;

    @Test
    public void start() throws Exception {
        launch();
        frames(20);
        System.out.println(describe());
        screenshot("target/start.png");
        System.out.println("wrote target/start.png");
        // The GL executor's thread is not a daemon, so the JVM is ended explicitly.
        System.exit(0);
    }

    /** Splash, then PhallainaActivity with its GL surface created; analytics stay offline. */
    public static PhallainaActivity launch() throws Exception {
        // Offline, so analytics events make no network calls during the run.
        Amplitude.getInstance().setOffline(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // The splash prepares the story on an AsyncTask. This polls up to 500 × 10 ms, about 5 s,
        // for it to start the next activity; next stays null if it never does.
        for (int tries = 0; next == null && tries < 500; tries++) {
            Thread.sleep(10);
            // Idling lets onPostExecute run and call startActivity.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        activity = Robolectric.buildActivity(PhallainaActivity.class, next).setup().get();
        renderer = new GLRenderer();
        // Any previous launch's GL thread is shut down so it does not linger beside the new one.
        if (glThread != null) {
            glThread.shutdown();
        }
        glThread = Executors.newSingleThreadExecutor();
        surface();
        return activity;
    }

    /** The GL surface created (again, as after a pause) at the GL view's size. */
    public static void surface() throws Exception {
        onGLThread(new Callable<Void>() {
            public Void call() {
                // Created, then changed, in the same order a GL surface reports them.
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, activity.glView.getWidth(), activity.glView.getHeight());
                return null;
            }
        });
    }

    /** Draws frames on the GL thread, idling the main looper after each. */
    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            onGLThread(new Callable<Void>() {
                public Void call() {
                    renderer.onDrawFrame(null);
                    return null;
                }
            });
        }
    }

    /** Runs on the GL thread, then lets one frame's time (16 ms) pass on the main looper. */
    private static void onGLThread(Callable<Void> work) throws Exception {
        // get() blocks until the work is done and rethrows its failure, so anything it posted to
        // the main looper is queued before the idle.
        glThread.submit(work).get();
        // At 16 ms per frame, the loader's 1000 ms hide runs after 63 frames (1000 / 16 = 62.5).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    public static ShadowCorePlayer player() {
        return (ShadowCorePlayer) Shadow.extract(CorePlayer.get());
    }

    /** The shown menu, its visible buttons, the bookmark and the loaded scene. */
    public static String describe() {
        // isShown also requires every ancestor to be visible.
        String menu = activity.findViewById(R.id.controls_splash).isShown() ? "start screen"
                : activity.findViewById(R.id.controls_full).isShown() ? "pause menu" : "reading";
        Bookmark bookmark = StoryController.get().getBookmark();
        return "screen: " + menu + (activity.findViewById(R.id.loader).isShown() ? " (loading)" : "")
                + "\nbuttons:" + buttonTexts(activity.getWindow().getDecorView())
                + "\nbookmark: " + bookmark.getName() + " at " + bookmark.getStoryPosition()
                + "\nscene: " + player().scenePath + " at " + player().position + ", locale " + player().locale;
    }

    private static String buttonTexts(View view) {
        String texts = "";
        // Only shown buttons are listed; hidden ones add nothing.
        if (view instanceof Button && view.isShown()) {
            texts = " [" + ((Button) view).getText() + "]";
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts += buttonTexts(((ViewGroup) view).getChildAt(i));
            }
        }
        return texts;
    }

    public static void screenshot(String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
