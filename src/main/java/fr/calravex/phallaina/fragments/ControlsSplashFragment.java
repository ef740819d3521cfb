/*
 * Drives the splash screen's controls. onCreateView builds the resume, reset and purchase buttons,
 * the bookmark list and the headphones prompt, dims the resume button and hides the reset button,
 * then registers on the event bus. A scene-load event fades the controls in once. If the user
 * pressed resume before the scene was loaded, that event also starts playback. Bookmark events
 * restyle the resume button and toggle the reset button. A purchase-success event may remove the
 * purchase button.
 */
package fr.calravex.phallaina.fragments;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.core.CorePlayer;
import fr.calravex.phallaina.core.PurchaseController;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.events.BookmarkRepositoryDidChangeEvent;
import fr.calravex.phallaina.events.PlayerBookmarkDidChangeEvent;
import fr.calravex.phallaina.events.PlayerBookmarkWillChangeEvent;
import fr.calravex.phallaina.events.PlayerSceneDidLoadEvent;
import fr.calravex.phallaina.events.PurchaseTransactionSuccessEvent;
import fr.calravex.phallaina.utils.UIHelper;
import fr.calravex.phallaina.views.PHButton;

/**
 * Controls splash contents, including the main resume/start button, various other secondary buttons
 * and the optional prompt for headphones.
 */
public class ControlsSplashFragment extends Fragment implements View.OnClickListener {



    /**
     * Observed events
     */
    private EventBus bus = EventBus.getDefault();



    /** Main view pointer */
    private View view;

    /** Tells if our controls reveal was requested */
    private boolean didRevealControls;



    private PHButton buttonResume;
    private PHButton buttonResetPlaying;
    private PHButton btnPurchase;
    private View headphonesView;
    private TextView headphonesText;

    /**
     * Set after the first global layout pass that measures the resume button, so later layout
     * passes leave the bookmark button's position unchanged.
     */
    private boolean didPhoneLayout;

    private BookmarkListFragment bookmarkList;

    private View bookmarkMask;



    /** flag activating auto-resume after resource (data+sound) loading */
    private boolean shouldAutoResume;



    public ControlsSplashFragment() {
        // Bus events are received from the end of onCreateView, once the handlers' views exist,
        // until onDestroyView.
        didRevealControls = false;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_controls_splash, container, false);


        // Resume button

        buttonResume = (PHButton)view.findViewById(R.id.buttonResume);
        buttonResume.setOnClickListener(this);
        // The label, border and colors depend on whether the story is read from the beginning;
        // bookmark events call this again.
        updateResumeButtonStyle();


        // Reset reading

        buttonResetPlaying = (PHButton)view.findViewById(R.id.buttonResetPlaying);
        buttonResetPlaying.setOnClickListener(this);
        buttonResetPlaying.setEnabled(true);
        UIHelper.applyButtonStyle(buttonResetPlaying, R.string.position_reset);
        buttonResetPlaying.setWidth(UIHelper.dpToPx(200));
        buttonResetPlaying.setHasBorder(true);
        buttonResetPlaying.setBorderColor(PhallainaActivity.get().getResources().getColor(R.color.darkgray));
        buttonResetPlaying.setTextColor(PhallainaActivity.get().getResources().getColor(R.color.lightgray));


        // Purchase

        btnPurchase = (PHButton)view.findViewById(R.id.buttonSplashPurchase);
        // The purchase button's border takes the current bookmark's color, like the resume button
        // does when resuming.
        int colorIndex = StoryController.get().getBookmark().getColorIndex();
        btnPurchase.setOnClickListener(this);
        btnPurchase.setEnabled(true);
        btnPurchase.setHasBorder(true);
        UIHelper.applyButtonStyle(btnPurchase, R.string.inapp_view_buyproduct);
        btnPurchase.setWidth(UIHelper.dpToPx(200));
        btnPurchase.setBorderColor(UIHelper.colorValueForIndex(colorIndex));
        btnPurchase.setTextColor(PhallainaActivity.get().getResources().getColor(R.color.lightgray));
        // On phones, or once the full story is owned, the button is removed from its layout rather
        // than hidden.
        updatePurchaseButtonVisibility();


        // Bookmark list

        bookmarkList = (BookmarkListFragment)getChildFragmentManager().findFragmentById(R.id.bookmark_list);
        // The child bookmark list starts closed; PlayerBookmarkWillChangeEvent closes it again
        // later.
        bookmarkList.setIsClosed(true, false);

        bookmarkMask = view.findViewById(R.id.bookmark_mask);
        bookmarkMask.setVisibility(View.GONE);


        // Headphones

        headphonesView = view.findViewById(R.id.headphones_view);
        headphonesText = (TextView)view.findViewById(R.id.headphones_text);
        // The headphones prompt is shown and styled only on non-phone layouts.
        if(UIHelper.isPhone()) {
            headphonesView.setVisibility(View.GONE);
        }
        else {
            headphonesText.setTypeface(UIHelper.typeBrandonMedium);
            headphonesText.setText(UIHelper.localize(R.string.headphones));
            headphonesText.setTextColor(PhallainaActivity.get().getResources().getColor(R.color.lightgray));
            headphonesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIHelper.dpToPx(10));
        }


        // Resume stays at a third of full opacity and reset stays gone at zero alpha until
        // revealControls fades both to 1.0.
        buttonResume.setAlpha(0.33f);


        buttonResetPlaying.setVisibility(View.GONE);
        buttonResetPlaying.setAlpha(0);


        if(UIHelper.isPhone()) {
            // we add a layout listener to the parent container to know when it's done laying out
            ViewTreeObserver vto = view.getViewTreeObserver();
            // The listener is never removed, so the didPhoneLayout check is what limits the
            // measurement to one pass.
            vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout()
                {
                    if (!didPhoneLayout) {
                        int[] locations = new int[2];
                        buttonResume.getLocationOnScreen(locations);
                        int y = locations[1];
                        // Bottom edge of the resume button plus 2dp. For example, top y=600,
                        // height 100 and 2dp=4px give maxY=704; with a 1000px view the bookmark
                        // button sits 296px from the bottom.
                        int maxY = y + buttonResume.getHeight() + UIHelper.dpToPx(2);

                        // place the bookmarks button relative to the bottom of the resume button
                        bookmarkList.setButtonPositionFromBottom(view.getHeight() - maxY);
                        didPhoneLayout = true;
                    }
                }
            });
        }


        this.bus.register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        this.bus.unregister(this);
        super.onDestroyView();
    }



    /**
     * Simple touch event handling.
     * @param v
     */
    @Override public void onClick(View v) {
        if(v == buttonResume) {
            // The scene is not ready yet, so the loader is shown and the flag lets the
            // PlayerSceneDidLoadEvent handler start playback later.
            if(!CorePlayer.get().sceneIsLoaded()) {
                PhallainaActivity.get().showLoader();
                shouldAutoResume = true;
            }
            else {
                resumePlay();
            }
        }
        else if(v == buttonResetPlaying) {
            PhallainaActivity.get().presentBookmarkResetModal();
        }
        else if(v == btnPurchase) {
            PurchaseController.get().purchaseWithPaywall(true);
        }
    }



    /**
     * Main forward action.
     */
    private void resumePlay() {
        // A story at its beginning is started by jumping to position 0.0; otherwise playback
        // continues from the saved bookmark.
        if(StoryController.get().isFromBeginning()) {
            StoryController.get().jumpToStoryPosition(0.0f, true);
        }
        else {
            StoryController.get().resumePlay();
        }
    }

    protected void revealControls() {

        // Runs its body only on the first call. Later scene loads and bookmark events skip the
        // fade, so an ongoing or finished animation is not restarted.
        if(!didRevealControls) {
            didRevealControls = true;

            bookmarkMask.setVisibility(View.GONE);

            // The reset button is made visible or gone before its alpha animates from 0 to 1, so
            // it only fades in when a bookmark exists.
            updateResetReadingButtonVisibility();

            // fade in the resume and reset buttons

            ObjectAnimator oa = ObjectAnimator.ofFloat(buttonResume, "alpha", 1.0f);
            oa.setDuration(200);
            oa.start();

            ObjectAnimator ob = ObjectAnimator.ofFloat(buttonResetPlaying, "alpha", 1.0f);
            ob.setDuration(200);
            ob.start();

        }
    }
    


    /**
     * Resume mode uses a borderless button filled with the bookmark color and a matching text
     * color. Start mode uses a bordered button with white text.
     */
    protected void updateResumeButtonStyle() {
        boolean isFromBeginning = StoryController.get().isFromBeginning();
        buttonResume.setEnabled(true);

        if(!isFromBeginning) {
            UIHelper.applyButtonStyle(buttonResume, R.string.resume);
            buttonResume.setHasBorder(false);
            int colorIndex = StoryController.get().getBookmark().getColorIndex();
            buttonResume.setBookmarkColor(UIHelper.colorValueForIndex(colorIndex), true);
            buttonResume.setTextColor(UIHelper.textColorValueForIndex(colorIndex));
        }
        else {
            UIHelper.applyButtonStyle(buttonResume, R.string.start);
            buttonResume.setHasBorder(true);
            buttonResume.setTextColor(Color.WHITE);
        }

        buttonResume.setWidth(UIHelper.dpToPx(200));
    }



    /**
     * The reset button appears only when the story is not at its beginning, which is exactly when
     * there is reading progress to reset.
     */
    protected void updateResetReadingButtonVisibility() {
        boolean isFromBeginning = StoryController.get().isFromBeginning();
        boolean shouldShowResetReadingButton = false;

        if(!isFromBeginning) {
            shouldShowResetReadingButton = true;
        }

        if(shouldShowResetReadingButton)  {
            buttonResetPlaying.setVisibility(View.VISIBLE);
        }
        else {
            buttonResetPlaying.setVisibility(View.GONE);
        }
    }



    protected void updatePurchaseButtonVisibility() {
        // hidden on phones
        boolean shouldRemovePurchaseButton = UIHelper.isPhone();

        if(PurchaseController.get().hasFullStoryAccess()) {
            shouldRemovePurchaseButton = true;
        }

        // The lookup goes through the view each time, so a later call, such as after a purchase,
        // removes the button from the same centered layout.
        if(shouldRemovePurchaseButton) {
            final LinearLayout ll = (LinearLayout)view.findViewById(R.id.splashCenteredControls);
            ll.removeView(btnPurchase);
        }
    }



    /**
     * Called for bookmark events; revealControls makes sure the controls are visible even if no
     * scene-load event has arrived yet.
     */
    protected void animateButtonColorChange() {
        revealControls();
        updateResumeButtonStyle();
    }



    public void onEvent(BookmarkRepositoryDidChangeEvent e) {
        // EventBus onEvent handlers run on the posting thread, so view work is posted to the UI
        // thread.
        PhallainaActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                animateButtonColorChange();
                updateResetReadingButtonVisibility();
            }
        });
    }

    public void onEvent(PlayerBookmarkWillChangeEvent e) {
        PhallainaActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                animateButtonColorChange();
                updateResetReadingButtonVisibility();
                // A bookmark about to change closes the bookmark list, animated this time.
                bookmarkList.setIsClosed(true, true);
            }
        });
    }

    public void onEvent(PlayerBookmarkDidChangeEvent e) {
        PhallainaActivity.get().runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Unlike the other handlers, this one does not post to the UI thread: EventBus delivers it on
     * the main thread, because it starts animations.
     */
    public void onEventMainThread(PlayerSceneDidLoadEvent e) {
        // The flag is cleared before resuming, so a later scene load does not start playback
        // again.
        if(shouldAutoResume) {
            shouldAutoResume = false;
            resumePlay();
        }

        revealControls();
    }

    public void onEvent(PurchaseTransactionSuccessEvent e) {
        PhallainaActivity.get().runOnUiThread(new Runnable() {
            public void run() {
                updatePurchaseButtonVisibility();
            }
        });
    }
}
