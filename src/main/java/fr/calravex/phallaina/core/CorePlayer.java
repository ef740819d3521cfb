package fr.calravex.phallaina.core;

import android.content.res.AssetManager;
import android.util.Log;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.events.PlayerSceneDidLoadEvent;
import fr.calravex.phallaina.events.PlayerSceneLoadErrorEvent;
import fr.calravex.phallaina.events.PlayerSceneWillLoadEvent;
import fr.calravex.phallaina.models.Scene;
import fr.calravex.phallaina.utils.ScenePackManager;

/**
 * Java front for the native "phallaina" library, used as a single shared instance.
 */
public class CorePlayer {

    public interface CorePlayerDelegate {
        void CorePlayerShouldPausePlaying(CorePlayer player);
        void CorePlayerShouldResumePlaying(CorePlayer player);
    }


    private EventBus bus = EventBus.getDefault();

    public CorePlayerDelegate delegate;

    // at class initialization, we load the JNI C++ library
    private static volatile CorePlayer instance=null;
    static {
        // Runs once when the class is initialised. A failure is only logged, and later native
        // calls will then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("phallaina");

        } catch (UnsatisfiedLinkError e) {
            Log.e("Phallaina", "Player link exception", e);
        }
    }

    private CorePlayer() {
    }

    public static CorePlayer get() {
        // Unsynchronized fast check. Creation itself happens under the lock in getSync().
        if (instance == null) {
            instance = getSync();
        }
        return instance;
    }

    private static synchronized CorePlayer getSync() {
        if (instance == null) {
            CorePlayer player = new CorePlayer();

            AssetManager mgr = PhallainaActivity.get().getAssets();
            // The native side is given the asset manager once, right after construction, and
            // the player is published only then.
            player.load(mgr);
            instance = player;
        }
        return instance;
    }

    public native void load(AssetManager mgr);

    /** Returns the maximum position of timeline that can be reached. */
    public native float getMaxPos();

    /** Returns the current position of timeline. */
    public native float getPosition();

    /** Sets the current position of timeline. */
    public native void setPosition(float fPos);

    /** Sets the current position of timeline with start scene animation consideration. */
    public native void setPositionWithImpulse(float fPos, boolean inhibitLoadingTransition);

    /**
     * Fixed width, independent of the scene.
     */
    public float getSceneTransitionWidth() {
        return 2.0f;
    }

    /**
     * Always returns true. The actual load happens in the next update() on the render thread. A
     * second call before then replaces the earlier pending scene.
     */
    public boolean shouldLoadScene(Scene scene, float scenePosition) {
        // Optimisation: ensure to load the next scene as quick as possible...
        // Therefore, request the load in the next onDrawFrame event, and not now
        _pendingScene = scene; _pendingScenePosition = scenePosition;
        return true;
    }

    private boolean loadScenePack(Scene scene, float startScenePosition) {
        // Reset first, so any early exit below returns false.
        _loadCallSuccess = false;

        // Refuses a null scene, or any scene while a previous load is still in progress.
        if (scene == null)
        {
            Log.d("Phallaina", "Scene cannot be null");
        }
        else if (_shouldHandleSceneLoad)
        {
            Log.d("Phallaina", "A scene load is already pending");
        }
        else
        {
            bus.post(new PlayerSceneWillLoadEvent());
            prepareForSceneLoad();

            String scenePath;

            if (scene.isZippedScenePack())
            {
                // Zipped scene pack: unpack it first
                scenePath = ScenePackManager.unpackScene(scene);
            }
            else
            {
                // Scene pack file inside the story folder
                String folder = ScenePackManager.getStoryDir();
                if (!folder.endsWith("/")) {
                    folder += "/";
                }
                scenePath = folder + scene.scenePackFile;
            }

            // Set before loadScene so update() starts polling sceneAssetsAreLoaded().
            _shouldHandleSceneLoad = true;

            // Maps a 0..255 value into 0..1, e.g. 128 gives about 0.502.
            float colorStart = scene.colorStart / 255.0f;
            float colorEnd = scene.colorEnd / 255.0f;

            _loadCallSuccess = loadScene(scenePath, scene.length, colorStart, colorEnd, startScenePosition);
        }

        return _loadCallSuccess;
    }

    /**
     * Only records the locale. update() applies it when no scene is pending.
     */
    public void shouldUpdateLocale() {
        _pendingLocaleSwitch = UserSettings.getLocale();
    }

    /** Update scene time with given frame delta time (in seconds) */
    public void update(double deltaSecond)  {

        // dt is needed to update the scene time

        nativeUpdate((float)deltaSecond);

        // Side-effect: check end of scene loading
        if (this._shouldHandleSceneLoad && this.sceneAssetsAreLoaded()) {
            // Load completion is checked before pending work, so a newly queued scene waits at
            // least one more frame, and until the load in progress has finished.
            this._shouldHandleSceneLoad = false;
            // The locale is applied again after each load so the new scene's textures match the
            // user setting.
            setLocale(UserSettings.getLocale()); // ensure locale is correctly set
            bus.post(new PlayerSceneDidLoadEvent());
        } else if (!this._shouldHandleSceneLoad) {
            // Playback: check pending actions if any
            if (this._pendingScene != null)
            {
                this._loadCallSuccess = this.loadScenePack(this._pendingScene, this._pendingScenePosition);
                this._pendingScene = null;
                if (!this._loadCallSuccess) {
                    // An error occurred while trying to load scene
                    bus.post(new PlayerSceneLoadErrorEvent());
                    // Cleared so a later scene request is not refused as already pending.
                    this._shouldHandleSceneLoad = false;
                }
            } else if (this._pendingLocaleSwitch != null) {
                // A locale switch runs only on a frame with no pending scene.
                setLocale(this._pendingLocaleSwitch);
                this._pendingLocaleSwitch = null;
            }
        }
    }

    public native void surfaceCreated();
    public native void surfaceChanged(float width, float height, float density);

    /** Renders the View. This is where all the rendering is made. */
    public void draw() { nativeDraw(); }

    /** Touch events */
    public native void touchBegan(float x, float y);
    public native void touchMoved(float x, float y);
    public native void touchEnded(float x, float y);

    /** Sets scene texture locale. */
    public native void setLocale(String locale);

    /** Loads a scene pack from given path */
    public native boolean loadScene(String filePath, float trackInPosition, float devColor1r, float devColor1g, float startScenePosition);

    /** Flush previous scene data before loading a new scene */
    public native void prepareForSceneLoad();

    /** Is a scene currently loaded? */
    public native boolean sceneIsLoaded();

    /** Are scene assets done loading? */
    public native boolean sceneAssetsAreLoaded();

    /** Width of the current scene, in terms of OpenGL coordinates */
    public native float getSceneGLWidth();


    protected boolean _loadCallSuccess = false;
    protected boolean _shouldHandleSceneLoad = false;
    private Scene _pendingScene = null;
    private float _pendingScenePosition;
    private String _pendingLocaleSwitch = null;

    //------------------------------------------------------------------------------------------
    // region: Player engine updates

    protected native void nativeUpdate(float dt);
    protected native void nativeDraw();

    /** Pauses the player */
    public void pause() {
        nativePause();
        // Let the delegate react to the pause
        if (delegate != null) {
            delegate.CorePlayerShouldPausePlaying(this);
        }
    }

    /** Resumes the player */
    public void resume() {
        nativeResume();
        // Let the delegate react to the resume
        if (delegate != null) {
            delegate.CorePlayerShouldResumePlaying(this);
        }
    }

    /** Sets memory warning call. */
    public void memoryWarning() {
        // Also asks the delegate to pause, the same way pause() does.
        nativeMemoryWarning();
        // same delegate notification as in pause()
        if (delegate != null) {
            delegate.CorePlayerShouldPausePlaying(this);
        }
    }

    /**
     * Paired with restore(). GLPlayerView calls these from onPause/onResume.
     */
    public void suspend() {
        nativeSuspend();
    }

    /** Restores lost resources after the player was suspended. */
    public void restore() {
        nativeRestore();
    }

    /** Deletes global shared resources */
    public void release() {
        nativeRelease();
    }

    protected native void nativePause();
    protected native void nativeResume();
    protected native void nativeMemoryWarning();
    protected native void nativeSuspend();
    protected native void nativeRestore();
    protected native void nativeRelease();

    //endregion
}
