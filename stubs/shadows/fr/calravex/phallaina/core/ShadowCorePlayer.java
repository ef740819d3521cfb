package fr.calravex.phallaina.core;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the native renderer libphallaina (not rebuilt): CorePlayer's native methods under
 * Robolectric, registered through robolectric.properties "shadows=". It draws nothing and keeps
 * the state the Java side reads back; a horizontal drag while playing moves the scene position.
 */
@Implements(value = CorePlayer.class, isInAndroidSdk = false)
public class ShadowCorePlayer {

    /** Screen width in story units, fixed for every scene. */
    public static final float SCENE_GL_WIDTH = 2.0f;

    public volatile String scenePath;
    public volatile float sceneLength;
    public volatile boolean sceneLoaded;
    public volatile boolean assetsLoaded;
    /** Width of the surface, 0 on a new surface until it is told its size. */
    public volatile float surfaceWidth;
    /** Seconds the last update moved the scene's time by. */
    public volatile float frameTime;
    public volatile float position;
    public volatile boolean playing;
    public volatile boolean suspended;
    public volatile int memoryWarnings;
    public volatile String locale;
    private float touchX;

    @Implementation
    protected void load(AssetManager mgr) {
    }

    @Implementation
    protected float getMaxPos() {
        return sceneLength;
    }

    @Implementation
    protected float getPosition() {
        return position;
    }

    @Implementation
    protected void setPosition(float fPos) {
        position = fPos;
    }

    @Implementation
    protected void setPositionWithImpulse(float fPos, boolean inhibitLoadingTransition) {
        position = fPos;
    }

    @Implementation
    protected void surfaceCreated() {
        surfaceWidth = 0;
    }

    @Implementation
    protected void surfaceChanged(float width, float height, float density) {
        surfaceWidth = width;
    }

    /** x and y are in view widths and heights (0 to 1). */
    @Implementation
    protected void touchBegan(float x, float y) {
        touchX = x;
    }

    @Implementation
    protected void touchMoved(float x, float y) {
        if (playing) {
            position += (touchX - x) * SCENE_GL_WIDTH;
        }
        touchX = x;
    }

    @Implementation
    protected void touchEnded(float x, float y) {
        touchMoved(x, y);
    }

    @Implementation
    protected void setLocale(String locale) {
        this.locale = locale;
    }

    @Implementation
    protected boolean loadScene(String filePath, float trackInPosition, float devColor1r, float devColor1g, float startScenePosition) {
        if (filePath == null || !new File(filePath).exists()) {
            return false;
        }
        scenePath = filePath;
        sceneLength = trackInPosition;
        position = startScenePosition;
        sceneLoaded = true;
        assetsLoaded = true;
        return true;
    }

    @Implementation
    protected void prepareForSceneLoad() {
        sceneLoaded = false;
        assetsLoaded = false;
        scenePath = null;
    }

    @Implementation
    protected boolean sceneIsLoaded() {
        return sceneLoaded;
    }

    @Implementation
    protected boolean sceneAssetsAreLoaded() {
        return assetsLoaded;
    }

    @Implementation
    protected float getSceneGLWidth() {
        return SCENE_GL_WIDTH;
    }

    @Implementation
    protected void nativeUpdate(float dt) {
        frameTime = dt;
    }

    @Implementation
    protected void nativeDraw() {
    }

    @Implementation
    protected void nativePause() {
        playing = false;
    }

    @Implementation
    protected void nativeResume() {
        playing = true;
    }

    @Implementation
    protected void nativeMemoryWarning() {
        memoryWarnings++;
    }

    @Implementation
    protected void nativeSuspend() {
        suspended = true;
    }

    @Implementation
    protected void nativeRestore() {
        suspended = false;
    }

    @Implementation
    protected void nativeRelease() {
        sceneLoaded = false;
    }
}
