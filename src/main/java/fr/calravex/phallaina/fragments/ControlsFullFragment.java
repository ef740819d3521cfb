/*
 * Full-screen controls panel holding a story map child fragment, a bookmark list child fragment,
 * and resume, reset and purchase buttons. onCreateView wires the children and buttons. Once the
 * view has a non-zero width, initSubviews fills the map and buttons from StoryController's current
 * bookmark. EventBus events for bookmark and repository changes and for purchases refresh the
 * panel on the UI thread, fading the story map out before a bookmark change and back in after it.
 * shouldPretendLoadingOnResume is set by the will-change and purchase events, cleared by any
 * click, and read by resumePlay.
 */
package fr.calravex.phallaina.fragments;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.core.PurchaseController;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.events.BookmarkRepositoryDidChangeEvent;
import fr.calravex.phallaina.events.PlayerBookmarkDidChangeEvent;
import fr.calravex.phallaina.events.PlayerBookmarkWillChangeEvent;
import fr.calravex.phallaina.events.PurchaseTransactionSuccessEvent;
import fr.calravex.phallaina.utils.UIHelper;
import fr.calravex.phallaina.views.PHButton;

public class ControlsFullFragment extends Fragment implements View.OnClickListener, StoryMapFragment.StoryMapDelegate {

	private StoryMapFragment storyMap;
	private PHButton buttonResume;
	private PHButton buttonResetPlaying;
	private BookmarkListFragment bookmarkList;
	private ImageView phallainaLogo;

    private View view;
    private PHButton btnPurchase;

    /**
     * didInit makes the first initSubviews run once; didPhoneLayout does the same for placing the
     * phone button.
     */
    private boolean didInit;
    private boolean didPhoneLayout;
    private boolean shouldPretendLoadingOnResume;

	private EventBus bus = EventBus.getDefault();

    public ControlsFullFragment() {
        // Registered at the end of onCreateView, once the child views are set, until
        // onDestroyView.
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_controls_full, container, false);

        didInit = false;

        // Both children come from this layout. The map's delegate is set here so its new positions
        // and resume taps call back into this class.
        storyMap = (StoryMapFragment) getChildFragmentManager().findFragmentById(R.id.story_map);
        storyMap.delegate = this;

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The width is 0 before the first real layout, so initialization waits until it is
                // positive.
                if (!didInit && view.getWidth() > 0) {
                    didInit = true;
                    initSubviews(true);
                }
            }
        });

        bookmarkList = (BookmarkListFragment) getChildFragmentManager().findFragmentById(R.id.bookmark_list_full);
        // The bookmark list starts closed, without animation.
        bookmarkList.setIsClosed(true, false);

        buttonResume = (PHButton)view.findViewById(R.id.buttonResumeFull);
        UIHelper.applyButtonStyle(buttonResume, R.string.resume);
        buttonResume.setWidth(UIHelper.dpToPx(200));
        buttonResume.setOnClickListener(this);

        buttonResetPlaying = (PHButton)view.findViewById(R.id.buttonResetPlayingFull);
        buttonResetPlaying.setOnClickListener(this);
        buttonResetPlaying.setEnabled(true);
        UIHelper.applyButtonStyle(buttonResetPlaying, R.string.position_reset);
        buttonResetPlaying.setWidth(UIHelper.dpToPx(200));
        buttonResetPlaying.setHasBorder(true);
        buttonResetPlaying.setBorderColor(PhallainaActivity.get().getResources().getColor(R.color.darkgray));
        buttonResetPlaying.setTextColor(PhallainaActivity.get().getResources().getColor(R.color.lightgray));

        updateResetReadingButtonVisibility();

        btnPurchase = (PHButton)view.findViewById(R.id.buttonPurchaseFull);
        // The purchase button's border takes the current bookmark's color.
        int colorIndex = StoryController.get().getBookmark().getColorIndex();
        btnPurchase.setOnClickListener(this);
        btnPurchase.setEnabled(true);
        btnPurchase.setHasBorder(true);
        UIHelper.applyButtonStyle(btnPurchase, R.string.inapp_view_buyproduct);
        btnPurchase.setWidth(UIHelper.dpToPx(200));
        btnPurchase.setBorderColor(UIHelper.colorValueForIndex(colorIndex));
        btnPurchase.setTextColor(PhallainaActivity.get().getResources().getColor(R.color.lightgray));
        updatePurchaseButtonVisibility();

        phallainaLogo = (ImageView)view.findViewById(R.id.phallaina_intro_logo_full);

        // Phone only: once laid out, the bookmark list's switch button is placed just below the
        // resume button. For example, with resume top 600, height 80, 2 dp = 4 px and a view
        // height of 1200: maxY = 684, so the bottom space is 516.
        if (UIHelper.isPhone()) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!didPhoneLayout) {
                        int[] locations = new int[2];
                        buttonResume.getLocationOnScreen(locations);
                        int y = locations[1];
                        int maxY = y + buttonResume.getHeight() + UIHelper.dpToPx(2);

                        bookmarkList.setButtonPositionFromBottom(view.getHeight() - maxY);

                        didPhoneLayout = true;
                    }
                }
            });
        }

        bus.register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        bus.unregister(this);
        super.onDestroyView();
    }

    /**
     * With boot true the bookmark list is also forced closed.
     */
    public void initSubviews(boolean boot) {
        storyMap.setColorIndex(StoryController.get().getBookmark().getColorIndex());

        updateStoryMapPositions();

        buttonResume.setVisibility(View.VISIBLE);
        animateButtonColorChange();

        updateResetReadingButtonVisibility();
        updatePurchaseButtonVisibility();

        if (boot) {
            bookmarkList.setIsClosed(true, false);
        }

    }

    public void updateStoryMapPositions() {
        float storyProgression = StoryController.get().getBookmark().getStoryProgression();
        storyMap.setStoryProgression(storyProgression);

        float storyPosition = StoryController.get().getStoryPosition();
        storyMap.setPosition(storyPosition, false);
    }

    public void updateButtonsVisibility() {
		buttonResume.setVisibility(View.VISIBLE);
		
		updateResetReadingButtonVisibility();
	}

    /**
     * The reset button is shown only when reading is not from the beginning.
     */
    protected void updateResetReadingButtonVisibility() {
        boolean isFromBeginning = StoryController.get().isFromBeginning();

        boolean shouldShowResetReadingButton;
        if (!isFromBeginning) shouldShowResetReadingButton = true;
        else shouldShowResetReadingButton = false;
        if (shouldShowResetReadingButton) {
            buttonResetPlaying.setVisibility(View.VISIBLE);
        } else {
            buttonResetPlaying.setVisibility(View.GONE);
        }
    }

    /**
     * On phones, or once full story access exists, the purchase button is removed from the
     * centered controls rather than hidden, and nothing in this class adds it back.
     */
    protected void updatePurchaseButtonVisibility() {
        boolean shouldRemovePurchaseButton = UIHelper.isPhone();

        if (PurchaseController.get().hasFullStoryAccess()) {
            shouldRemovePurchaseButton = true;
        }

        if (shouldRemovePurchaseButton) {
            LinearLayout ll = (LinearLayout)view.findViewById(R.id.fullCenteredControls);
            ll.removeView(btnPurchase);
        }
    }

    protected void animateButtonColorChange() {
        UIHelper.applyButtonStyle(buttonResume, R.string.resume);

        int colorIndex = StoryController.get().getBookmark().getColorIndex();
        int colorValue = UIHelper.colorValueForIndex(colorIndex);
        buttonResume.setBookmarkColor(colorValue, true);

        int textColor = UIHelper.textColorValueForIndex(colorIndex);
        buttonResume.setTextColor(textColor);

        buttonResume.setWidth(UIHelper.dpToPx(200));
    }

    @Override
    public void onClick(View v) {
        if (v == buttonResume && buttonResume.isEnabled()) {
            resumePlayAtTimelinePosition();
        } else if (v == buttonResetPlaying) {
            PhallainaActivity.get().presentBookmarkResetModal();
        } else if (v == btnPurchase) {
            PurchaseController.get().purchaseWithPaywall(true);
        }

        // Every click clears the flag, whichever view was tapped.
        shouldPretendLoadingOnResume = false;
    }
	
	/**
	 * Shows pretendLoading only after a bookmark change or purchase that no click has followed
	 * yet.
	 */
	protected void resumePlay() {
		if (shouldPretendLoadingOnResume) {
			PhallainaActivity.get().pretendLoading();
		}
		
		StoryController.get().resumePlay();
	}
	
	/**
	 * Jumps to the position chosen on the map, showing pretendLoading first when that position
	 * lies in the current bookmark's scene.
	 */
	protected void resumePlayAtTimelinePosition() {
		float newStoryPosition = storyMap.getNewPosition();
		
		if (StoryController.get().getBookmark().getScene().containsPosition(newStoryPosition)) {
			PhallainaActivity.get().pretendLoading();
		}
		
		StoryController.get().jumpToStoryPosition(storyMap.getNewPosition(), true);
	}
	
	/**
	 * Moving the map can change whether reading is from the beginning, so button visibility is
	 * refreshed.
	 */
	@Override
	public void storyMapHasNewPosition(StoryMapFragment storyMap, float position) {
		updateButtonsVisibility();
	}
	
	@Override
	public void didHitResume() {
		resumePlayAtTimelinePosition();
	}

	/*
	 EventBus on events
	 */
	public void onEvent(BookmarkRepositoryDidChangeEvent event) {
		PhallainaActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {

                initSubviews(false);

			}
		});
	}

	/**
	 * The flag is set on the posting thread; the map fade-out to alpha 0 over 200 ms runs on the
	 * UI thread.
	 */
	public void onEvent(PlayerBookmarkWillChangeEvent event) {
        shouldPretendLoadingOnResume = true;

        PhallainaActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ObjectAnimator oa2 = ObjectAnimator.ofFloat(storyMap.view, "alpha", 0);
                oa2.setDuration(200);
                oa2.start();

            }
        });
    }
	
	/**
	 * After the bookmark switch the panel is rebuilt, the list closes with animation, and the map
	 * fades back in over 300 ms.
	 */
	public void onEvent(PlayerBookmarkDidChangeEvent event) {
        PhallainaActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                initSubviews(false);
                bookmarkList.setIsClosed(true, true);

                ObjectAnimator oa2 = ObjectAnimator.ofFloat(storyMap.view, "alpha", 1);
                oa2.setDuration(300);
                oa2.start();

            }
        });
    }

    /**
     * On purchase success the map fades out over 300 ms. Only when that ends is the panel rebuilt
     * and the timeline flagged to redraw, after which the map fades back in.
     */
    public void onEvent(PurchaseTransactionSuccessEvent event) {
        shouldPretendLoadingOnResume = true;

        PhallainaActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                storyMap.view.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        initSubviews(false);
                        storyMap.timelineView.setShouldRedraw(true);

                        storyMap.view.animate().alpha(1).setDuration(300).start();
                    }

                }).start();

            }
        });
    }
}
