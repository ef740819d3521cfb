/*
 * Shows a timeline with a draggable bookmark marker above its cursor and an arrow view linking the
 * two. Touches on the root view go to touchBegan, touchMoved and touchEnded. A touch on the
 * bookmark starts a drag whose point is turned into a spot on the timeline, while a touch on the
 * timeline goes straight to it. The timeline reports cursor moves back through
 * timelineCursorDidMove, which moves the bookmark model, repositions the marker and tells the
 * delegate. The touch handlers and updateBookmarkPosition share cursorDragMode,
 * cursorDragFramePosition and isUserInteracting, and onCreateView must run before the other
 * methods because it fills every view field.
 */
package fr.calravex.phallaina.fragments;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.utils.UIHelper;
import fr.calravex.phallaina.views.BookmarkArrowView;
import fr.calravex.phallaina.views.BookmarkView;
import fr.calravex.phallaina.views.TimelineView;

public class StoryMapFragment extends Fragment implements TimelineView.TimelineDelegate
{
	public View view;
	private RelativeLayout layout;
	public TimelineView timelineView;
	private BookmarkView bookmarkView;
	private BookmarkArrowView bookmarkArrowView;
	
	/**
	 * Optional listener; every call site checks it for null first.
	 */
	public  StoryMapDelegate delegate;
	
	/**
	 * In pixels, set in onCreateView from 40dp and 16dp; running onCreateView again gives the same
	 * values.
	 */
	private float kCursorDistance = 40;
	private float kTimelineMargin = 16;
	private float kTimelinePatterns = 4;
	
	/**
	 * True from a touch-down on the bookmark until the gesture ends; while set,
	 * updateBookmarkPosition leaves the bookmark where the finger put it instead of above the
	 * cursor.
	 */
	private boolean cursorDragMode;
	/**
	 * Offset of the touch inside the bookmark at touch-down, so the bookmark keeps its grab point
	 * while dragged.
	 */
	private PointF cursorDragOrigin;
	/**
	 * Top-left the bookmark takes while dragged, in root view coordinates.
	 */
	private PointF cursorDragFramePosition;
	private boolean isUserInteracting;
	/**
	 * Set by any move or a cancel; a bookmark touch that ends with this still false counts as a
	 * tap.
	 */
	private boolean didMove;
	private int colorIndex;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        view = inflater.inflate(R.layout.fragment_story_map, container, false);

		Resources r = PhallainaActivity.get().getResources();
		// TypedValue converts dp to pixels by screen density: at density 2, 40dp becomes 80px and
		// 16dp becomes 32px.
		kCursorDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
		kTimelineMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
		
		layout = (RelativeLayout)view.findViewById(R.id.storymaplayout);
		
		cursorDragMode = false;
		isUserInteracting = false;
		cursorDragFramePosition = new PointF(0,0);
		
		// Setup timeline view
		timelineView = (TimelineView)view.findViewById(R.id.timelineview);
		timelineView.delegate = this;
		
		bookmarkView = (BookmarkView)view.findViewById(R.id.bookmarkview);
		bookmarkView.actAsButton = false;
		
		bookmarkArrowView = (BookmarkArrowView)view.findViewById(R.id.bookmarkarrowview);
		bookmarkArrowView.setBookmarkView(bookmarkView);
		
		// Setup touch management
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchBegan(e);
					break;
				case MotionEvent.ACTION_UP:
					touchEnded(e);
					break;
				case MotionEvent.ACTION_MOVE:
					touchMoved(e);
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture ends the drag like a lift, but never counts as a tap.
					didMove = true;
					touchEnded(e);
					break;
				}
				return true;
			}
		});
		
		// Must come after bookmarkView and timelineView are found, since setColorIndex writes to
		// both.
		setColorIndex(UIHelper.defaultColorIndex());
		
        return view;
    }
	
	
	public void onDraw(Canvas c)
	{
		updateBookmarkPosition(false);
	}
	
	public int getColorIndex()
	{
		return colorIndex;
	}
	
	public void setColorIndex(int colorIndex)
	{
		this.colorIndex = colorIndex;
		int color = UIHelper.colorValueForIndex(colorIndex);
		bookmarkView.getBookmark().setColorIndex(this.colorIndex);
		timelineView.setColor(color);
	}
	
	public boolean hasNewPosition()
	{
		// True while a finger is down, or once the timeline cursor no longer sits on the user's
		// saved position.
		return (isUserInteracting || !timelineView.getCursorEqualsUserPosition());
	}
	
	public float getNewPosition()
	{
		return timelineView.getCursorStoryPosition();
	}
	
	public void cancelNewPosition()
	{
		// Moves the cursor and bookmark back to the timeline's user position, animated.
		setPosition(timelineView.getUserPosition(), true);
	}
	
	public void setPosition(float position, boolean animated)
	{
		timelineView.setUserPosition(position);
		bookmarkView.refPosition = position;
		bookmarkView.getBookmark().setStoryPosition(position);
		updateBookmarkPosition(animated);
	}
	
	public void setStoryProgression(float progression)
	{
		timelineView.setStoryProgression(progression);
	}
	
	
	// TimelineDelegate
	
	public void timelineCursorDidMove(TimelineView timelinewView)
	{
		// The cursor has already moved; this makes the bookmark model follow it, then places the
		// marker view.
		bookmarkView.getBookmark().setStoryPosition(timelineView.getCursorStoryPosition());
		updateBookmarkPosition(true);
		if (delegate != null)
			delegate.storyMapHasNewPosition(this, timelineView.getCursorStoryPosition());
	}
	
	
	// Touch handling
	
	public void touchBegan(MotionEvent e)
	{
		PointF touchLocation = new PointF(e.getX(),e.getY());
		isUserInteracting = true;
		// Reset for each gesture so touchEnded can tell a tap from a drag.
		didMove = false;
		
		if (viewContainsPoint(bookmarkView, touchLocation))
		{
			// Start bookmark modification
			cursorDragMode = true;
			// Example: a touch at (130, 60) on a bookmark whose top-left is (100, 40) stores (30,
			// 20).
			cursorDragOrigin = new PointF(touchLocation.x - bookmarkView.getX(), touchLocation.y - bookmarkView.getY());
			bookmarkView.setHighlightedState(true);
		} 
		else if (viewContainsPoint(timelineView, touchLocation))
		{
			// Continuous timeline move
			PointF inPoint = new PointF(touchLocation.x - timelineView.getX(), touchLocation.y - timelineView.getY());
			timelineView.userDidTouch(inPoint);
		}
	}
	
	public void touchMoved(MotionEvent e)
	{
		PointF touchLocation = new PointF(e.getX(),e.getY());
		isUserInteracting = true;
		didMove = true;
		
		if (cursorDragMode)
		{
			// Keeps the grab point: with origin (30, 20), a touch at (200, 90) puts the bookmark's
			// top-left at (170, 70).
			cursorDragFramePosition = new PointF(touchLocation.x - cursorDragOrigin.x, touchLocation.y - cursorDragOrigin.y);
			
			RectF cursorBounds = getViewFrame(bookmarkView);
			RectF timelineBounds = getViewFrame(timelineView);
			
			float cursorCenter = cursorBounds.width()/2;
			// Check if cursor is upwards or downwards
			float cursorTip = cursorBounds.height()+kCursorDistance;
			if (touchLocation.y - cursorBounds.height() > timelineView.getY())
				cursorTip = -cursorBounds.height()+bookmarkArrowView.getHeight();
			
			PointF timelinePos = new PointF(cursorDragFramePosition.x + cursorCenter, cursorDragFramePosition.y + cursorTip);
			
			float pX = timelinePos.x-timelineView.getX();
			// y is clamped to 1..height-1 so a drag far above or below still reaches the timeline;
			// x is not clamped. Example: with timeline height 50, y of -30 becomes 1 and 80
			// becomes 49.
			float pY = Math.min(Math.max(1,timelinePos.y-timelineView.getY()), timelineBounds.height()-1);
			
			PointF inPoint = new PointF(pX, pY);
			timelineView.userDidTouch(inPoint);
		}
		else if (viewContainsPoint(timelineView, touchLocation))
		{
			PointF inPoint = new PointF(touchLocation.x - timelineView.getX(), touchLocation.y - timelineView.getY());
			timelineView.userDidTouch(inPoint);
		}
	}
	
	public void touchEnded(MotionEvent e)
	{
		// Only a bookmark gesture without any move counts as a tap, which triggers didHitResume.
		if (cursorDragMode)
		{
			bookmarkView.setHighlightedState(false);
			if (!didMove && delegate != null)
				delegate.didHitResume();
		}
		
		cursorDragMode = false;
		isUserInteracting = false;
		// With cursorDragMode now false, the bookmark snaps back above the cursor.
		updateBookmarkPosition(true);
		// The final cursor position is reported at the end of every gesture, a cancel included.
		if (delegate != null)
			delegate.storyMapHasNewPosition(this, timelineView.getCursorStoryPosition());
	}
	
	// Frame, Bounds util
	
	public RectF getViewFrame(View aView)
	{
		float offX = aView.getX();
		float offY = aView.getY();
		// Frame in the parent's coordinates; getX and getY include any translation.
		return new RectF(offX, offY, offX + aView.getWidth(), offY + aView.getHeight());
	}
	
	public boolean viewContainsPoint(View aView, PointF point)
	{
		// RectF.contains leaves out the right and bottom edges.
		return getViewFrame(aView).contains(point.x, point.y);
	}
	
	
	// View drawing
	
	private void updateBookmarkPosition(boolean animated)
	{
		// The cursor point comes in the timeline's coordinates and is shifted into root view
		// coordinates.
		PointF cursor = timelineView.getCursorPoint();
		cursor.x += timelineView.getX();
		cursor.y += timelineView.getY();
		
		bookmarkArrowView.setTargetPoint(cursor);
		
		RectF cursorBounds = getViewFrame(bookmarkView);
		float bWidth = cursorBounds.width();
		float bHeight = cursorBounds.height();
		
		// While dragging, the bookmark stays at the position touchMoved computed.
		PointF cursorNewPos = new PointF(cursorDragFramePosition.x, cursorDragFramePosition.y);
		
		if (!cursorDragMode)
		{
			// Centered over the cursor but kept kTimelineMargin from both sides. Example: root
			// width 1000, bookmark width 200, margin 32: cursor x 50 gives max(32, -50) = 32,
			// cursor x 950 gives min(768, 850) = 768.
			float POSX = Math.min(view.getWidth() - bWidth - kTimelineMargin, Math.max(kTimelineMargin, cursor.x - bWidth/2));
			// The bookmark's bottom sits kCursorDistance above the cursor.
			float POSY = cursor.y - bHeight - kCursorDistance;
			cursorNewPos = new PointF(POSX, POSY);
		}
		
		bookmarkView.setX(cursorNewPos.x);
		bookmarkView.setY(cursorNewPos.y);
		
		float arrowMargin = bookmarkArrowView.getMargin();
		// The arrow view sits up and left of the bookmark's top-left by its margin, then is
		// redrawn.
		bookmarkArrowView.setX(cursorNewPos.x - arrowMargin);
		bookmarkArrowView.setY(cursorNewPos.y - arrowMargin);
		bookmarkArrowView.invalidate();
	}
	
	/**
	 * didHitResume fires on a tap on the bookmark; storyMapHasNewPosition fires on each cursor
	 * move and at the end of each gesture.
	 */
	public interface StoryMapDelegate
	{
		void didHitResume();
		void storyMapHasNewPosition(StoryMapFragment storyMap, float pos);
	}
}
