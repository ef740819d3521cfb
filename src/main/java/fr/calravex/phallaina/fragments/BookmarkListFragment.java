/*
 * Shows a horizontal strip of bookmark cards that slides in from the right edge beside a toggle
 * button, and dims the rest of the fragment with a translucent black overlay while the strip is
 * open. layoutSubviews is the one place that positions the strip and the button. It takes a frame
 * from getBookmarksDefaultFrame and then either centers the strip with the button hidden
 * (always-visible mode) or puts strip and button at their open or closed spots, instantly or with
 * 200 ms slides. Button clicks, the public setters, the first global layout and the EventBus
 * bookmark events all route through it and share isClosed and bookmarksAlwaysVisible. Every path
 * reads the views built in onCreateView, so nothing here may run before it.
 */
package fr.calravex.phallaina.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.events.BookmarkRepositoryDidChangeEvent;
import fr.calravex.phallaina.events.PlayerBookmarkDidChangeEvent;
import fr.calravex.phallaina.utils.PHAnalytics;
import fr.calravex.phallaina.utils.UIHelper;

public class BookmarkListFragment extends Fragment implements Button.OnClickListener {

	private RecyclerView mRecyclerView;
	private BookmarkListLayout mLayoutManager;
	private	BookmarkListAdapter mBookmarkAdapter;

    /**
     * Set in onCreateView to black at alpha 192 of 255, about 75% opaque, and used as the
     * background while the strip is open.
     */
    private int overlayColor;
	private Button switchButton;

    private boolean didBootLayout;
    private View view;

	private EventBus bus = EventBus.getDefault();

    /**
     * These hold pixels once onCreateView converts them from dp; the initializers only apply until
     * then.
     */
    private float PHBookmarksMinYFromBottom = 150;
    private float PHBookmarksCardSize = 130;
    private float PHBookmarksButtonWidth = 44;
    private float PHBookmarksButtonMargin = 25;
    private float PHBookmarksButtonTotalSpaceWidth = PHBookmarksButtonMargin + PHBookmarksButtonWidth + PHBookmarksButtonMargin;

	/**
	 * When true, the strip stays shown and centered, the switch button is gone and clicks no
	 * longer toggle anything.
	 */
	private boolean bookmarksAlwaysVisible = false;
	public boolean isClosed() {
		return isClosed;
	}
	/**
	 * The strip starts closed.
	 */
	private boolean isClosed = true;

	public BookmarkListFragment() {
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        overlayColor = Color.argb(192, 0, 0, 0);

        PHBookmarksMinYFromBottom = UIHelper.dpToPx(150);
        PHBookmarksCardSize = UIHelper.dpToPx(130);
        PHBookmarksButtonWidth = UIHelper.dpToPx(44);
        PHBookmarksButtonMargin = UIHelper.dpToPx(25);
        // After this line the space reserved for the button is its width plus one margin, for
        // example 44 dp + 25 dp = 69 dp.
        PHBookmarksButtonTotalSpaceWidth = PHBookmarksButtonWidth + PHBookmarksButtonMargin;

        view = inflater.inflate(R.layout.fragment_bookmark_list, container, false);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.bookmarks_recycler_view);
        switchButton = (Button)view.findViewById(R.id.bookmarks_switch);
        switchButton.setOnClickListener(this);

        mLayoutManager = new BookmarkListLayout(PhallainaActivity.get(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mBookmarkAdapter = new BookmarkListAdapter(PhallainaActivity.get());
        mRecyclerView.setAdapter(mBookmarkAdapter);

        mRecyclerView.setX(view.getWidth());

        didBootLayout = false;

        // The frame depends on the view's real width and height, so the first layoutSubviews waits
        // for a global layout; didBootLayout makes later layout passes no-ops while the listener
        // stays attached.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!didBootLayout) {
                    layoutSubviews(false);
                    didBootLayout = true;
                }
            }
        });

        // Registered once the views exist, until onDestroyView.
        bus.register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        bus.unregister(this);
        super.onDestroyView();
    }

    /**
     * Phone only: places the button so its bottom edge sits bottomSpace pixels above the
     * fragment's bottom, e.g. height 1000, bottomSpace 200 and button height 60 give y = 740.
     */
    public void setButtonPositionFromBottom(int bottomSpace) {
        if (UIHelper.isPhone()) {
            int yPos = view.getHeight() - bottomSpace - switchButton.getHeight();
            switchButton.setY(yPos);
        }
    }

    /**
     * Turning always-visible mode on or off also marks the strip as open.
     */
    public void setBookmarksAlwaysVisible(boolean visible) {
		bookmarksAlwaysVisible = visible;
		isClosed = false;
		layoutSubviews(false);
	}

    public void setIsClosed(boolean closed, boolean animated) {
		isClosed = closed;

		layoutSubviews(animated);
	}

	/**
	 * The open frame is anchored to the right edge, and its width is the card size times the item
	 * count, capped so the button space and, in toggle mode, a trailing margin still fit on the
	 * left. At density 1 with 3 cards and a width of 1000: min(390, 1000 - (69 + 25)) = 390, so
	 * left = 610, top = height - 150 and bottom = top + 130. With no items the width is 0 and left
	 * equals the view width.
	 */
	private RectF getBookmarksDefaultFrame() {
		float trailingMargin = (bookmarksAlwaysVisible) ? 0 : PHBookmarksButtonMargin;
		float bookmarksWidth = Math.min(
            PHBookmarksCardSize * mBookmarkAdapter.getItemCount(),
            view.getWidth() - (PHBookmarksButtonTotalSpaceWidth + trailingMargin)
        );
		float left = view.getWidth() - bookmarksWidth;
		float top = view.getHeight() - PHBookmarksMinYFromBottom;
		float right = left + bookmarksWidth;
		float bottom = top + PHBookmarksCardSize;
		
		RectF frame = new RectF(left, top, right, bottom);
		
		return frame;
	}

    public void layoutSubviews(boolean animated) {
        RectF bkFrame = getBookmarksDefaultFrame();

        // The strip is centered horizontally, and the layout manager may use the full view width.
        if (bookmarksAlwaysVisible) {
			float xPos = (view.getWidth() - bkFrame.width()) / 2f;
            mRecyclerView.setX(xPos);
            mRecyclerView.setVisibility(View.VISIBLE);
            mLayoutManager.setMaxWidth(view.getWidth());
			
			switchButton.setVisibility(View.GONE);
		} else {
            // In toggle mode the layout manager is limited to the open frame's width.
            mLayoutManager.setMaxWidth((int)bkFrame.width());
            updateSwitchButtonIcon();
			
			if (!animated) {
				if (isClosed) {

                    // Closed: the strip sits just past the right edge and the button is flush with
                    // the edge, inset by its reserved space. Visibility is left unchanged here.
                    mRecyclerView.setX(view.getWidth());
                    switchButton.setX(view.getWidth() - PHBookmarksButtonTotalSpaceWidth);
                    view.setBackground(new ColorDrawable(Color.TRANSPARENT));

				} else {

                    // Open: the strip starts at the frame's left and the button sits just left of
                    // it.
                    mRecyclerView.setX(bkFrame.left);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    switchButton.setX(bkFrame.left - PHBookmarksButtonTotalSpaceWidth);
                    view.setBackground(new ColorDrawable(overlayColor));
				}

			} else {
				if (isClosed) {

                    ObjectAnimator oa = ObjectAnimator.ofFloat(mRecyclerView, "x", view.getWidth());
					oa.setDuration(200);
					oa.setInterpolator(new DecelerateInterpolator());
					oa.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
                            // Hidden only after the slide ends, so the strip stays visible while
                            // it moves out, and only if it was not opened again meanwhile; the
                            // opening branches make it visible again.
                            if (isClosed) {
                                mRecyclerView.setVisibility(View.GONE);
                            }
						}
					});
					oa.start();

					// The button slides back to the right edge in parallel with the strip, with
					// the same duration.
					ObjectAnimator oab = ObjectAnimator.ofFloat(switchButton, "x", view.getWidth() - PHBookmarksButtonTotalSpaceWidth);
					oab.setInterpolator(new DecelerateInterpolator());
					oab.setDuration(200);
					oab.start();

                    // The overlay is removed at once on close, while opening fades it in.
                    view.setBackground(new ColorDrawable(Color.TRANSPARENT));

				} else {

                    // Made visible before the slide so the strip can be seen moving in.
                    mRecyclerView.setVisibility(View.VISIBLE);

					ObjectAnimator oa = ObjectAnimator.ofFloat(mRecyclerView, "x", bkFrame.left);
					oa.setInterpolator(new AccelerateInterpolator());
					oa.setDuration(200);
					oa.start();

					ObjectAnimator oab = ObjectAnimator.ofFloat(switchButton, "x", bkFrame.left - PHBookmarksButtonTotalSpaceWidth);
					oab.setInterpolator(new AccelerateInterpolator());
					oab.setDuration(200);
					oab.start();

					// Cross-fades the background from transparent to the overlay over the same 200
					// ms as the slides.
					ColorDrawable[] color = {new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(overlayColor)};
					TransitionDrawable trans = new TransitionDrawable(color);
					view.setBackground(trans);
					trans.startTransition(200);
				}
			}
		}
    }

	/**
	 * Closed shows the profile icon at 40 dp with 4 dp top padding. Open shows the close icon at
	 * 13 dp, centered in the button width: (44 - 13) / 2 = 15.5 dp of top padding.
	 */
	private void updateSwitchButtonIcon() {
		Drawable switchImg = null;
		float topPadding = 0;

		if (isClosed) {
            switchImg = PhallainaActivity.get().getResources().getDrawable(R.drawable.button_profile);
			if (switchImg != null) {
				switchImg.setBounds(0, 0, UIHelper.dpToPx(40), UIHelper.dpToPx(40));
			}
			topPadding = UIHelper.dpToPx(4);
		} else {
            switchImg = PhallainaActivity.get().getResources().getDrawable(R.drawable.button_close);
			if (switchImg != null) {
				switchImg.setBounds(0, 0, UIHelper.dpToPx(13), UIHelper.dpToPx(13));
			}
			topPadding = (PHBookmarksButtonWidth - switchImg.getBounds().height()) / 2;
		}
		
		if (switchImg != null) {
			switchButton.setCompoundDrawables(null, switchImg, null, null);
			switchButton.setPadding(0, (int)topPadding, 0, 0);
		}
	}

    /**
     * The handler touches views, so its work is posted to the UI thread; the card count can change
     * the frame width, so it refreshes the adapter and then relays out without animation.
     */
    public void onEvent(PlayerBookmarkDidChangeEvent event) {
        PhallainaActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mBookmarkAdapter.notifyDataSetChanged();
                layoutSubviews(false);

            }
        });
    }

    /**
     * Same handling as for a player bookmark change: refresh the cards, then relayout.
     */
    public void onEvent(BookmarkRepositoryDidChangeEvent event) {
        PhallainaActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mBookmarkAdapter.notifyDataSetChanged();
                layoutSubviews(false);

            }
        });
    }

	@Override
	public void onClick(View v) {
		// Ignored in always-visible mode. Each click flips isClosed, records an analytics hit only
		// when opening, and animates to the new state.
		if (!bookmarksAlwaysVisible) {
			if (v == switchButton) {
				isClosed = !isClosed;
				
				if (!isClosed) {
					PHAnalytics.hit("bookmarks_list");
				}
				
				layoutSubviews(true);
			}
		}
	}
}
