/*
 * Hosts the story's GL view with the start screen, the pause menu and a loader over it, and
 * switches between reading and those menus. onCreate loads the story, builds the billing manager
 * and registers the activity as delegate of both CorePlayer and the GL view. The player's pause
 * and resume callbacks show or hide the menus. Taps and scroll starts on the view pause or resume
 * play according to isMenuVisible. Overlay changes go through runOnUiThread so any thread may make
 * them.
 */
package fr.calravex.phallaina;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import fr.calravex.phallaina.billing.BillingManager;
import fr.calravex.phallaina.core.CorePlayer;
import fr.calravex.phallaina.core.GLPlayerView;
import fr.calravex.phallaina.core.PurchaseController;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.fragments.AppSharingFragment;
import fr.calravex.phallaina.fragments.BookmarkCreateFragment;
import fr.calravex.phallaina.fragments.BookmarkEditFragment;
import fr.calravex.phallaina.fragments.BookmarkResetFragment;
import fr.calravex.phallaina.fragments.ControlsFullFragment;
import fr.calravex.phallaina.fragments.PurchaseControlFragment;
import fr.calravex.phallaina.fragments.WebViewFragment;
import fr.calravex.phallaina.models.Bookmark;
import fr.calravex.phallaina.models.Story;
import fr.calravex.phallaina.utils.PHAnalytics;
import fr.calravex.phallaina.utils.ScenePackManager;
import fr.calravex.phallaina.utils.TrackerBackgroundTask;

/**
 * Main screen: the story in the GL view, the start screen and the pause menu over it, and the
 * modal dialogs.
 */
public class PhallainaActivity extends FragmentActivity
        implements CorePlayer.CorePlayerDelegate, GLPlayerView.GLPlayerViewDelegate {

    /**
     * Set at the top of onCreate; get() returns null until a PhallainaActivity has been created.
     */
    private static PhallainaActivity instance = null;

    public GLPlayerView glView;

    private BillingManager billingManager;
    private ControlsFullFragment controlsFull;
    private View controlsSplashView;
    private View controlsFullView;
    private View menuBar;
    private View loader;

    /**
     * Kept as one instance so showLoader can cancel a hide that pretendLoading has posted;
     * removeCallbacks only matches this same object.
     */
    private final Runnable hideLoaderRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoader();
        }
    };

    public static PhallainaActivity get() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: the fragments and the singletons reach the activity through get().
        instance = this;
        super.onCreate(savedInstanceState);

        loadStory();
        // The bookmarks and the current one exist before the fragments read them.
        StoryController.get();

        // The PurchaseController receives setup and purchase updates. The billing connection
        // starts here, so owned purchases may arrive at any later point.
        billingManager = new BillingManager(this, PurchaseController.get());
        CorePlayer.get().delegate = this;

        setContentView(R.layout.activity_phallaina);

        glView = (GLPlayerView) findViewById(R.id.glview);
        glView.delegate = this;

        // The fragment and its root view share the controls_full id. showControls refreshes the
        // fragment, while the view is what gets shown or hidden.
        controlsFull = (ControlsFullFragment) getSupportFragmentManager().findFragmentById(R.id.controls_full);
        controlsSplashView = findViewById(R.id.controls_splash);
        controlsFullView = findViewById(R.id.controls_full);
        menuBar = findViewById(R.id.menu_bar);
        loader = findViewById(R.id.loader);

        // Only the start screen stays visible, so isMenuVisible is true from the start: a tap does
        // not pause, and a scroll resumes play.
        controlsFullView.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDialog(new AppSharingFragment(), PHAnalytics.kPHAnalyticsSharing);
            }
        });

        new TrackerBackgroundTask().execute(PHAnalytics.kPHAnalyticsStartMenu);
    }

    /**
     * The story bundled in the assets, unless an unpacked story pack holds a more recent one.
     */
    private void loadStory() {
        // The bundled story is read first so Story.get() holds one even when no pack has been
        // unpacked.
        Story.get().populateFromAssets();

        if (ScenePackManager.isStoryUnpacked()) {
            // Parsed into a separate Story only for the comparison. The singleton is overwritten,
            // by reading the same file again, only when the unpacked story is more recent.
            Story unpackedStory = new Story();
            unpackedStory.populateFromFile(ScenePackManager.getStoryfilePath());
            if (unpackedStory.isMoreRecentThan(Story.get())) {
                Story.get().populateFromFile(ScenePackManager.getStoryfilePath());
            }
        }
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CorePlayer.get().memoryWarning();
    }

    //------------------------------------------------------------------------------------------
    // region Menus and loader

    private boolean isMenuVisible() {
        // Either the start screen or the pause menu counts; the loader and the menu bar do not.
        return controlsSplashView.getVisibility() == View.VISIBLE || controlsFullView.getVisibility() == View.VISIBLE;
    }

    public void showLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancels a delayed hide from an earlier pretendLoading, so this loader stays
                // until hideLoader or hideControls.
                loader.removeCallbacks(hideLoaderRunnable);
                loader.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the loader for about a second.
     */
    public void pretendLoading() {
        // Both steps go through runOnUiThread in this order, so the loader is shown before the
        // hide is posted, from any thread. Example: pretendLoading at 0 ms hides at about 1000 ms,
        // but a showLoader at 500 ms cancels that hide and the loader stays.
        showLoader();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.postDelayed(hideLoaderRunnable, 1000);
            }
        });
    }

    /**
     * Leaves the start screen for the pause menu, refreshed at the current bookmark.
     */
    public void showControls() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlsSplashView.setVisibility(View.GONE);
                controlsFullView.setVisibility(View.VISIBLE);
                menuBar.setVisibility(View.VISIBLE);
                controlsFull.initSubviews(false);

                new TrackerBackgroundTask().execute(PHAnalytics.kPHAnalyticsTimeline);
            }
        });
    }

    /**
     * Every overlay goes, the loader included, so a loader still waiting for its delayed hide
     * vanishes now; that hide later sets GONE again.
     */
    private void hideControls() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlsSplashView.setVisibility(View.GONE);
                controlsFullView.setVisibility(View.GONE);
                menuBar.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
            }
        });
    }

    // endregion
    //------------------------------------------------------------------------------------------
    // region Modals

    private void presentDialog(DialogFragment dialog, String hit) {
        // The same string tags the fragment and names the analytics hit, so a dialog can be found
        // again with findFragmentByTag.
        dialog.show(getSupportFragmentManager(), hit);
        new TrackerBackgroundTask().execute(hit);
    }

    public PurchaseControlFragment presentPurchaseControlView() {
        PurchaseControlFragment paywall = new PurchaseControlFragment();
        presentDialog(paywall, PHAnalytics.kPHAnalyticsPaywall);
        return paywall;
    }

    public void presentBookmarkCreationModal() {
        presentDialog(new BookmarkCreateFragment(), PHAnalytics.kPHAnalyticsBookmarkCreate);
    }

    public void presentBookmarkFormModal(Bookmark bookmark) {
        presentDialog(BookmarkEditFragment.newInstance(bookmark), PHAnalytics.kPHAnalyticsBookmarkEdit);
    }

    public void presentBookmarkResetModal() {
        // Bypasses presentDialog: it uses a fixed tag, bookmark_reset, and sends no analytics hit.
        new BookmarkResetFragment().show(getSupportFragmentManager(), "bookmark_reset");
    }

    public void presentInfoWebview() {
        presentDialog(new WebViewFragment(), PHAnalytics.kPHAnalyticsInfos);
    }

    // endregion
    //------------------------------------------------------------------------------------------
    // region CorePlayerDelegate and GLPlayerViewDelegate (may be called from the GL thread)

    @Override
    public void CorePlayerShouldPausePlaying(CorePlayer player) {
        showControls();
    }

    @Override
    public void CorePlayerShouldResumePlaying(CorePlayer player) {
        hideControls();
    }

    @Override
    public void playerViewDidTap(PointF pt) {
        // While reading, a tap pauses the player; with a menu up, the tap is ignored here.
        if (!isMenuVisible()) {
            CorePlayer.get().pause();
        }
    }

    @Override
    public void playerViewDidScrollBegin() {
        // A scroll that starts over a menu resumes reading through StoryController; while reading,
        // scroll begin does nothing here.
        if (isMenuVisible()) {
            StoryController.get().resumePlay();
        }
    }

    // endregion
}
