/*
 * Singleton that keeps the reader's place in the story as a Bookmark, turns the player's
 * scene-local positions into global story positions and switches between scenes. A jump goes from
 * jumpToStoryPosition to loadSceneAndResetPlayerForPosition. That step either asks CorePlayer to
 * load another scene, with the outcome arriving as PlayerSceneDidLoadEvent or
 * PlayerSceneLoadErrorEvent on the EventBus, or moves the player at once through
 * resetPlayerPosition. isSceneSwitching, isSceneLoading, loadingScene and pendingStoryPosition
 * carry one jump across these steps; while a switch runs, position updates are ignored and new
 * jumps only restart the GL animation. The constructor registers the instance on the bus, and
 * releaseInstance unregisters it.
 */
package fr.calravex.phallaina.core;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.events.BookmarkRepositoryDidChangeEvent;
import fr.calravex.phallaina.events.PlayerBookmarkDidChangeEvent;
import fr.calravex.phallaina.events.PlayerBookmarkWillChangeEvent;
import fr.calravex.phallaina.events.PlayerSceneDidLoadEvent;
import fr.calravex.phallaina.events.PlayerSceneLoadErrorEvent;
import fr.calravex.phallaina.models.Bookmark;
import fr.calravex.phallaina.models.Scene;
import fr.calravex.phallaina.models.Story;
import fr.calravex.phallaina.utils.PHAnalytics;

public class StoryController {

    private static StoryController instance = new StoryController();
    private EventBus bus = EventBus.getDefault();

    /**
     * Set by setBookmark when a different bookmark arrives; resetPlayerPosition posts the
     * did-change event and clears it.
     */
    protected boolean bookmarkWillChange;
    protected boolean shouldAutoResumeOnLoad = false;
    /**
     * Last global position reached outside the scene-transition zones; cancelStoryJump returns
     * here.
     */
    protected float lastReadablePosition;
    protected float scenePosition = 0.0f;
    protected Scene currentScene;
    protected Scene loadingScene;

    protected boolean isSceneLoading = false;
    protected boolean isSceneSwitching = false;
    protected boolean lastSceneSwitchIsFromLeft;
    /**
     * Target of the jump in progress; -1 means none, and resetPlayerPosition consumes it.
     */
    protected float pendingStoryPosition = -1.0f;

    /**
     * Read from CorePlayer once, when the controller is built.
     */
    protected float sceneGLWidth = CorePlayer.get().getSceneGLWidth();
    protected float sceneTransitionWidth = CorePlayer.get().getSceneTransitionWidth();



    protected Bookmark bookmark;
    protected boolean isExternalBookmark = false;



    public static StoryController get() {
        return getSync();
    }


    public static void releaseInstance() {
        if (instance != null) {
            // Unregisters before dropping the reference, so the old instance stops receiving bus
            // events.
            instance.bus.unregister(instance);
            instance = null;
        }
    }



    private static synchronized StoryController getSync()
    {
        if (instance == null)
        {
            instance = new StoryController();
        }

        return instance;
    }



    private StoryController() {

        // Starts from the repository's most recent bookmark.
        bookmark = BookmarkRepository.get().getMostRecentBookmark();

        bus.register(this);

    }



    public float getStoryPosition() {
        return bookmark.getStoryPosition();
    }



    public int getBookmarkColor()
    {
        return bookmark.getColorValue();
    }



    public boolean isFromBeginning() {
        return getStoryPosition() <= 0.0f;
    }



    /**
     * Receives the player's local position; it is ignored during a switch and before any scene or
     * bookmark exists.
     */
    public void scenePositionDidChange(float position)
    {
        if (isSceneSwitching || currentScene == null || bookmark == null) return;

        scenePosition = position;

        float globalStoryPosition = currentScene.storyPositionFromLocalPosition(scenePosition);
        bookmark.setStoryPosition(globalStoryPosition);

        // Switches forward past length minus one screen width plus half a transition width, and
        // back below minus half a transition width. For a scene of length 10, screen width 2 and
        // transition width 1, it goes forward past 8.5 and back below -0.5; in between, the
        // position becomes the last readable one.
        if (scenePosition > currentScene.length - sceneGLWidth + sceneTransitionWidth * 0.5f)
        {
            jumpToNextScene();
        }

        else if (position < -(sceneTransitionWidth * 0.5f))
        {
            jumpToPreviousScene();
        }

        else
        {
            lastReadablePosition = globalStoryPosition;
        }
    }



    /**
     * With nothing loaded or loading, the controller jumps to the bookmark and resumes. With a
     * scene shown, the player simply resumes. Otherwise a load is under way, so the loader is
     * shown and play resumes once the scene arrives.
     */
    public void resumePlay() {
        if (currentScene == null && !isSceneLoading && loadingScene == null && bookmark != null) {
            jumpToStoryPosition(bookmark.getStoryPosition(), true);
        } else if (currentScene != null) {
            CorePlayer.get().resume();
        } else {
            PhallainaActivity.get().showLoader();
            shouldAutoResumeOnLoad = true;
        }
    }



    public void setBookmark(Bookmark bookmark, boolean resumePlay) {
        if (!isExternalBookmark) {
            // Clearing the reference when the bookmark was not set externally makes the next
            // comparison count as a change, so the first external bookmark always posts the change
            // events.
            this.bookmark = null;
        }

        bookmarkWillChange = this.bookmark != bookmark;

        this.bookmark = bookmark;
        isExternalBookmark = true;

        if (PurchaseController.isFreemiumApp()) {
            setBookmarkToMaxReadablePositionAndJump(false, false);
        }

        if (bookmarkWillChange) {
            bus.post(new PlayerBookmarkWillChangeEvent());
        }

        jumpToStoryPosition(this.bookmark.getStoryPosition(), resumePlay);
    }




    /**
     * Does nothing with full access. Without it, a locked bookmark, or a bookmark in scene
     * kPhallainaFreeScenes within three screens of the last free position, is moved to three
     * screen widths before that position. With width 2 and a last free position of 50, the padding
     * is 6 and the target is 44: a bookmark at 47 in that scene goes to 44, while one at 40 stays.
     * The bookmark itself is changed only by the jump.
     */
    public void setBookmarkToMaxReadablePositionAndJump(boolean shouldJump, boolean resumePlay) {
        if (!PurchaseController.get().hasFullStoryAccess()) {
            float endSceneScreenPadding = 3 * sceneGLWidth;
            float lastFreePosition = Story.get().getLastReadableFreePosition();

            int bkSceneIndex = 0;
            Scene bkScene = bookmark.getScene();
            if (bkScene != null) {
                bkSceneIndex = bkScene.index;
            }


            float newPosition = bookmark.getStoryPosition();

            if (!PurchaseController.get().hasStoryAccessForPosition(bookmark.getStoryPosition())) {
                newPosition = lastFreePosition - endSceneScreenPadding;

            } else if (bkSceneIndex == PurchaseController.kPhallainaFreeScenes) {
                if (lastFreePosition - bookmark.getStoryPosition() < endSceneScreenPadding) {
                    newPosition = lastFreePosition - endSceneScreenPadding;
                }
            }

            if (shouldJump) {
                jumpToStoryPosition(newPosition, resumePlay);
            }
        }
    }


    public Bookmark getBookmark() {
        return bookmark;
    }



    public void jumpToNextScene() {
        Scene nextScene = Story.get().getNextScene(currentScene);


        if (nextScene != null) {
            jumpToStoryPosition(nextScene.start, true);
        }
    }



    public void jumpToPreviousScene() {
        Scene prevScene = Story.get().getPreviousScene(currentScene);


        if (prevScene != null) {
            // Targets a point one transition width before the end of the previous scene.
            jumpToStoryPosition(prevScene.start + prevScene.length - sceneTransitionWidth, true);
        }
    }



    public void jumpToStoryPosition(float storyPosition, boolean resumePlay) {
        if (isSceneSwitching) {
            PhallainaActivity.get().glView.startAnimation();
        } else {

            // In freemium mode, a locked target opens the paywall for that position instead of
            // jumping.
            if (PurchaseController.isFreemiumApp()) {
                if (!PurchaseController.get().hasStoryAccessForPosition(storyPosition)) {

                    PurchaseController.get().purchaseStoryPosition(storyPosition, true, true);
                    return;
                }
            }


            // Switch state is set before loading, so position updates from the player are ignored
            // until the new position is applied.
            isSceneSwitching = true;
            pendingStoryPosition = storyPosition;
            shouldAutoResumeOnLoad = resumePlay;

            loadSceneAndResetPlayerForPosition(storyPosition);
        }
    }


    /**
     * Does nothing while CorePlayer is loading. Otherwise it drops the pending scene and jumps
     * back to the last readable position without resuming.
     */
    public void cancelStoryJump() {
        if (isSceneLoading) return;

        if (loadingScene != null) loadingScene = null;

        isSceneSwitching = false;

        jumpToStoryPosition(lastReadablePosition, false);
    }





    protected void loadSceneAndResetPlayerForPosition(float position) {
        boolean shouldLoadScene;
        Scene loadingScene = Story.get().getSceneForPosition(position);


        this.loadingScene = loadingScene;
        // A reload is needed when no scene is current, when the target lies in another scene, or
        // when CorePlayer reports no loaded scene. If a load is already running, the player is
        // only repositioned.
        shouldLoadScene = (currentScene == null || (loadingScene.index != currentScene.index));



        if (!shouldLoadScene && CorePlayer.get().sceneIsLoaded())
            shouldLoadScene = false;
        else
            shouldLoadScene = true;


        if (shouldLoadScene && !isSceneLoading) {
            startPlayerPendingSceneLoad();
        } else {
            resetPlayerPosition();
        }
    }


    protected void startPlayerPendingSceneLoad() {


        if (isSceneLoading || loadingScene == null) return;

        float loadingScenePosition = loadingScene.localPositionFromStoryPosition(pendingStoryPosition);
        // CorePlayer reports whether the load started; if it did not, the jump is cancelled and
        // the reader returns to the last readable position.
        isSceneLoading = CorePlayer.get().shouldLoadScene(loadingScene, loadingScenePosition);

        if (!isSceneLoading) {
            cancelStoryJump();
        }
    }



    public void onEvent(PlayerSceneDidLoadEvent event)
    {

        // The pending scene becomes current only if the player confirms it loaded; the switch and
        // load flags are cleared either way.
        if(CorePlayer.get().sceneIsLoaded() && loadingScene != null) {
            currentScene = loadingScene;
            loadingScene = null;
            resetPlayerPosition();

            PHAnalytics.hitChapter(currentScene.index);
        }

        isSceneSwitching = false;
        isSceneLoading = false;
    }



    public void onEvent (PlayerSceneLoadErrorEvent event)
    {
        isSceneLoading = false;
        cancelStoryJump();
    }



    protected void resetPlayerPosition() {


        if (pendingStoryPosition >= 0.0f) {
            // A target at or after the current bookmark counts as arriving from the left; with no
            // pending target, from the left is assumed.
            lastSceneSwitchIsFromLeft = pendingStoryPosition >= bookmark.getStoryPosition();
            bookmark.setStoryPosition(pendingStoryPosition);
            pendingStoryPosition = -1.0f;

        } else {
            lastSceneSwitchIsFromLeft = true;
        }

        if (bookmarkWillChange) {
            bus.post(new PlayerBookmarkDidChangeEvent());
            bookmarkWillChange = false;
        }


        scenePosition = currentScene.localPositionFromStoryPosition(bookmark.getStoryPosition());
        isSceneSwitching = false;

        if (shouldAutoResumeOnLoad) {
            // When resuming, the player starts a quarter screen short of the target, on the side
            // it arrives from, and an impulse carries it forward. With width 2 and scene position
            // 5, it starts at 4.5 from the left and at 5.5 from the right.
            float resumePosition = scenePosition + sceneGLWidth * 0.25f * (lastSceneSwitchIsFromLeft ? -1.0f : 1.0f);
            CorePlayer.get().setPositionWithImpulse(resumePosition, lastSceneSwitchIsFromLeft);

            CorePlayer.get().resume();
            shouldAutoResumeOnLoad = false;
        } else {
            CorePlayer.get().setPosition(scenePosition);
        }
    }



    public void onEvent (BookmarkRepositoryDidChangeEvent event)
    {
        // If the repository no longer holds the current bookmark, the controller switches to the
        // most recent one without resuming.
        if (bookmark != null && !BookmarkRepository.get().containsBookmark(bookmark)) {
            setBookmark(BookmarkRepository.get().getMostRecentBookmark(), false);
        }
    }


}
