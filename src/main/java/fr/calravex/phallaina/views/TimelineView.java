package fr.calravex.phallaina.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.core.PurchaseController;
import fr.calravex.phallaina.models.Story;
import fr.calravex.phallaina.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A timeline view showing a wave with points symbolizing the scenes.<br>
 *
 */
public class TimelineView extends QuarterRatioView {

    /** Relative lengths of the five segments of a wave pattern. */
    private float[] segs = new float[] { 0.75f, (float) (Math.PI / 4d), 0.5f, (float) (Math.PI / 4d), 0.75f };
    /** Delegate. */
    public TimelineDelegate delegate;
    /** Cursor position. */
    private float cursorPosition;
    /** User position. */
    private float userPosition;
    /** Story length. */
    private float storyLength;
    /** Story progression. */
    private float storyProgression;
    /** Color. */
    private int color;
    /** Padding. */
    private float padding;
    /** Line width. */
    private float lineWidth;
    /** Dot radius. */
    private float dotRadius;
    /** Screen density. */
    private float screenDensity;
    /** Wave count. */
    private int waveCount;
    /** Wave width. */
    private int waveWidth;
    /** Wave chunk. */
    private float waveChunk;
    /** Pixels per unit. */
    private float pixelsPerUnit;
    /** Chapter points. */
    private List<PointF> chapterPoints;

    /**
     * Instantiates a new timeline view.<br>
     *
     * @param context Context.
     */
    public TimelineView(final Context context) {
        super(context);
        init(context);
    }

    /**
     * Instantiates a new timeline view.<br>
     *
     * @param context Context.
     * @param attrs Attributes.
     */
    public TimelineView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Initializes the view.<br>
     *
     * @param context Context.
     */
    private void init(final Context context) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        final Resources r = PhallainaActivity.get().getResources();
        screenDensity = r.getDisplayMetrics().density;
        padding = UIHelper.dpToPx(16);
        lineWidth = UIHelper.dpToPx(5);
        dotRadius = UIHelper.dpToPx(7);

        if (UIHelper.isPhone()) {
            lineWidth = UIHelper.dpToPx(3);
            dotRadius = UIHelper.dpToPx(5);
        }
        needsRedraw = true;
        setStoryLength(Story.get().getStoryLength());
        setColor(UIHelper.colorValueForIndex(UIHelper.defaultColorIndex()));
    }

    /**
     * Gets the shouldRedraw.<br>
     *
     * @return shouldRedraw.
     */
    public boolean getShouldRedraw() {
        return shouldRedraw;
    }

    /**
     * Sets shouldRedraw.<br>
     *
     * @param should shouldRedraw.
     */
    public void setShouldRedraw(final boolean should) {
        shouldRedraw = should;
        invalidate();
    }

    /**
     * Gets the color.<br>
     *
     * @return Color.
     */
    public int getColor() {
        return color;
    }

    /**
     * Sets the color.<br>
     *
     * @param color Color.
     */
    public void setColor(final int color) {
        this.color = color;
        invalidate();
    }

    /**
     * Gets the storyLength.<br>
     *
     * @return Story length.
     */
    public float getStoryLength() {
        return storyLength;
    }

    /**
     * Sets the story length.<br>
     *
     * @param length Story length.
     */
    public void setStoryLength(final float length) {
        storyLength = length;
        updateWaveParams();
        // The cached timeline bitmap is rebuilt for the new length.
        shouldRedraw = true;
        invalidate();
    }

    /**
     * Gets the user position.<br>
     *
     * @return User position.
     */
    public float getUserPosition() {
        return userPosition;
    }

    /**
     * Sets the user position.<br>
     *
     * @param position User position.
     */
    public void setUserPosition(final float position) {
        userPosition = position;
        // Setting the user position also moves the cursor onto it.
        cursorPosition = userPosition;
        invalidate();
    }

    /**
     * Gets the story progression.<br>
     *
     * @return Story progression.
     */
    public float getStoryProgression() {
        return storyProgression;
    }

    /**
     * Sets the story progression.<br>
     *
     * @param progression Story progression.
     */
    public void setStoryProgression(final float progression) {
        storyProgression = progression;
        invalidate();
    }

    /**
     * Gets the cursor point on the wave.<br>
     *
     * @return Cursor point.
     */
    public PointF getCursorPoint() {
        return pointForTimelinePosition(cursorPosition);
    }

    /**
     * Gets the cursor position in the story.<br>
     *
     * @return The cursor position in the story.
     */
    public float getCursorStoryPosition() {
        return cursorPosition;
    }

    /**
     * Gets the cursorEqualsUserPosition.<br>
     *
     * @return cursorEqualsUserPosition.
     */
    public boolean getCursorEqualsUserPosition() {
        return Math.abs(userPosition - cursorPosition) <= snapWidth();
    }

    /**
     * Updates the wave parameters.<br>
     */
    private void updateWaveParams() {
        // Before layout, getWidth() is 0, so vpWidth is negative. The values are recomputed in
        // onSizeChanged once the real width is known.
        final float vpWidth = getWidth() - padding * 2;
        waveCount = 4;
        waveWidth = (int) (vpWidth / waveCount);
        waveChunk = storyLength / waveCount;
        // This is pixels per story unit along the wave. It is used by snapWidth to turn the dot
        // radius into a story distance.
        pixelsPerUnit = getPatternPixelLength() / waveChunk;
        // The chapter points follow the new geometry.
        chapterPoints = null;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#setBackgroundResource(int)
     */
    @Override
    public void setBackgroundResource(final int resid) {
        super.setBackgroundResource(resid);
    }

    /**
     * List of the points on the wave corresponding to the scenes.
     * 
     * @return Point list.
     */
    private List<PointF> getChapterPoints() {
        // The points are computed once and cached until updateWaveParams clears them after a size
        // or story length change.
        if (chapterPoints == null || chapterPoints.isEmpty()) {
            chapterPoints = new ArrayList<PointF>();
            final float[] chapters = Story.get().getScenePositions();
            for (final float chapterPos : chapters) {
                chapterPoints.add(pointForTimelinePosition(chapterPos));
            }
        }

        return chapterPoints;
    }

    /**
     * Snapping width.
     * 
     * @return Width.
     */
    private float snapWidth() {
        // One dot radius converted to story units, so snapping happens when the touch lands within
        // a drawn dot. This depends on pixelsPerUnit being set by updateWaveParams.
        return dotRadius / pixelsPerUnit;
    }

    /**
     * Handles the touches on the timeline.<br>
     *
     * @param point Touch point.
     */
    public void userDidTouch(final PointF point) {
        // Touches outside the view bounds are ignored and do not notify the delegate.
        if (point.x < 0 || point.y < 0 || point.x > getWidth() || point.y > getHeight()) {
            return;
        }
        cursorPosition = timelinePositionAtPoint(point);
        if (delegate != null) {
            delegate.timelineCursorDidMove(this);
        }
        invalidate();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int) Changes the size.
     */
    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateWaveParams();
        invalidate();
    }

    private float lastWidth = 0f;
    private float lastUserPosition = 0f;
    private float lastStoryProgression = 0f;
    private int lastColor = 0;

    @Override
    public void onDraw(final Canvas c) {
        super.onDraw(c);

        final Paint paint = new Paint();
        paint.setStyle(Style.FILL);
        paint.setColor(Color.BLACK);
        c.drawPaint(paint);

        // needsRedraw is recomputed from scratch on each draw. The cached bitmap is rebuilt only
        // when the width, user position, progression or color has changed, or when shouldRedraw
        // was set.
        needsRedraw = false;
        needsRedraw |= lastWidth != getWidth();
        lastWidth = getWidth();
        needsRedraw |= lastUserPosition != userPosition;
        lastUserPosition = userPosition;
        needsRedraw |= lastStoryProgression != storyProgression;
        lastStoryProgression = storyProgression;
        needsRedraw |= lastColor != color;
        lastColor = color;
        if (shouldRedraw) {
            needsRedraw = true;
            shouldRedraw = false;
        }
        if (needsRedraw) {
            // A new full-size bitmap is allocated on every rebuild. A zero width or height makes
            // createBitmap throw.
            canvasCache = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
            final Canvas cCache = new Canvas(canvasCache);
            drawTimeline(cCache);
        }

        if (canvasCache != null) {
            c.drawBitmap(canvasCache, 0, 0, null);
        }
        // The cursor is drawn directly on each frame, not into the cache. Cursor moves therefore
        // do not rebuild the timeline bitmap.
        drawCursor(c);
    }

    /**
     * Draws the timeline cursor.<br>
     *
     * @param c Canvas.
     */
    private void drawCursor(final Canvas c) {
        final Paint cursPaint = new Paint();
        cursPaint.setAntiAlias(true);
        final PointF cursorPoint = pointForTimelinePosition(cursorPosition);

        cursPaint.setStyle(Style.FILL);
        cursPaint.setColor(Color.BLACK);
        c.drawCircle(cursorPoint.x, cursorPoint.y, dotRadius, cursPaint);

        cursPaint.setStyle(Style.STROKE);
        cursPaint.setStrokeWidth(screenDensity);
        cursPaint.setColor(color);
        c.drawCircle(cursorPoint.x, cursorPoint.y, dotRadius, cursPaint);
        c.drawCircle(cursorPoint.x, cursorPoint.y, lineWidth / 2f, cursPaint);
    }
    
    private Bitmap canvasCache;
    private boolean needsRedraw;
    private boolean shouldRedraw;
    /**
     * Draws the timeline.<br>
     *
     * @param c Canvas.
     */
    private void drawTimeline(final Canvas c) {
        // drawTimeline checks the flag itself and clears it, so a second call within the same
        // frame draws nothing.
        if (needsRedraw) {
            needsRedraw = false;

            final float storyPixelLength = waveCount * getPatternPixelLength();
            // The number of dot slots along the whole wave, one per lineWidth pixels. Only every
            // third slot is drawn as a dot further down.
            final int dotsCount = (int) (storyPixelLength / lineWidth);
            float maxFreeStoryPosition = 0;
            boolean hasLimitedAccess = false;
            final int maxFreeScenes = 2;
            final int disabledColor = Color.DKGRAY;

            /** Paint to draw the disabled chapter dots */
            final Paint disabledPaint = new Paint();
            disabledPaint.setStyle(Style.FILL);
            disabledPaint.setColor(disabledColor);
            disabledPaint.setAntiAlias(true);

            if (PurchaseController.isFreemiumApp()) {
                hasLimitedAccess = !PurchaseController.get().hasFullStoryAccess();
                if (hasLimitedAccess) {
                    maxFreeStoryPosition = Story.get().getLastReadableFreePosition();
                }
            }

            final Paint prgPaint = new Paint();
            prgPaint.setStyle(Paint.Style.STROKE);
            prgPaint.setStrokeWidth(lineWidth / 2f);
            final int progColor = Color.argb(153, Color.red(color), Color.green(color), Color.blue(color));
            prgPaint.setColor(progColor);
            prgPaint.setAntiAlias(true);
            final PointF prgPoint = pointForTimelinePosition(0f);
            final Path prgPath = new Path();
            prgPath.moveTo(prgPoint.x, prgPoint.y);

            // The progression is converted to pixels along the wave. This divides by storyLength,
            // so a zero story length yields NaN or infinity.
            final float progressionPixelLength = storyProgression * storyPixelLength / storyLength;
            final int progressionCount = (int) (progressionPixelLength / lineWidth);
            for (int line = 0; line < progressionCount; line++) {
                // Path vertices are placed every lineWidth pixels of the wave. The final lineTo
                // then reaches the exact progression point between two vertices.
                final float wavePos = (float) line / dotsCount * storyLength;
                final PointF aPoint = pointForTimelinePosition(wavePos);
                prgPath.lineTo(aPoint.x, aPoint.y);
            }
            final PointF prgPoint1 = pointForTimelinePosition(storyProgression);
            prgPath.lineTo(prgPoint1.x, prgPoint1.y);

            c.drawPath(prgPath, prgPaint);
            prgPaint.setStyle(Style.FILL);
            c.drawCircle(prgPoint1.x, prgPoint1.y, lineWidth, prgPaint);

            final Paint dotsPaint = new Paint();
            dotsPaint.setStyle(Style.FILL);
            dotsPaint.setColor(color);
            dotsPaint.setAlpha(155);
            dotsPaint.setAntiAlias(true);
            for (int dot = 0; dot < dotsCount; dot += 3) {
                final float wavePos = (float) dot / dotsCount * storyLength;
                final PointF curPoint = pointForTimelinePosition(wavePos);

                // Beyond the last free readable position, locked users see dots in dark gray.
                final Paint currentPaint = hasLimitedAccess && wavePos > maxFreeStoryPosition ? disabledPaint : dotsPaint;

                c.drawCircle(curPoint.x, curPoint.y, lineWidth / 2f, currentPaint);
            }

            final PointF userPos = pointForTimelinePosition(userPosition);

            final Paint barPaint = new Paint();
            barPaint.setStyle(Paint.Style.STROKE);
            barPaint.setStrokeWidth(lineWidth);
            barPaint.setColor(color);
            barPaint.setAntiAlias(true);
            final PointF curPoint = pointForTimelinePosition(0f);
            final Path barPath = new Path();
            barPath.moveTo(curPoint.x, curPoint.y);

            final float userPixelLength = userPosition * storyPixelLength / storyLength;
            final int lineCount = (int) (userPixelLength / lineWidth);
            for (int line = 0; line < lineCount; line++) {
                final float wavePos = (float) line / dotsCount * storyLength;
                final PointF aPoint = pointForTimelinePosition(wavePos);
                barPath.lineTo(aPoint.x, aPoint.y);
            }
            barPath.lineTo(userPos.x, userPos.y);
            c.drawPath(barPath, barPaint);

            dotsPaint.setAlpha(255);
            dotsPaint.setTypeface(UIHelper.typeBrandonMedium);
            dotsPaint.setTextSize(UIHelper.dpToPx(14));

            disabledPaint.setTypeface(UIHelper.typeBrandonMedium);
            disabledPaint.setTextSize(UIHelper.dpToPx(14));

            int dotNum = 1;
            for (final PointF point : getChapterPoints()) {
                // When access is limited, only the first maxFreeScenes chapter dots use the active
                // color.
                final Paint pointPaint = hasLimitedAccess && dotNum > maxFreeScenes ? disabledPaint : dotsPaint;

                c.drawCircle(point.x, point.y, dotRadius, pointPaint);
                float yoffset = UIHelper.dpToPx(5);
                float xoffset = dotRadius * 2f;
                // Labels 11 and 13 are placed above and shifted left instead of below-right.
                if (dotNum == 11 || dotNum == 13) {
                    yoffset = -UIHelper.dpToPx(10);
                    xoffset = dotRadius * 2f - UIHelper.dpToPx(4);
                }
                // Labels are two-digit and 1-based, for example 01, 02 and onward.
                c.drawText(String.format("%02d", dotNum), point.x + xoffset, point.y + yoffset, pointPaint);
                dotNum++;
            }

            // drawing user position
            final Paint userPaint = new Paint();
            userPaint.setAntiAlias(true);
            userPaint.setStyle(Style.FILL);
            userPaint.setColor(Color.BLACK);
            c.drawCircle(userPos.x, userPos.y, dotRadius, userPaint);
            userPaint.setStyle(Style.STROKE);
            userPaint.setStrokeWidth(lineWidth / 2f);
            userPaint.setColor(this.color);
            c.drawCircle(userPos.x, userPos.y, dotRadius, userPaint);
        }
    }

    /**
     * Returns the timeline position at the given point.<br>
     *
     * @param point Point {@link PointF}.
     * @return Position on the timeline.
     */
    public float timelinePositionAtPoint(final PointF point) {
        final int[] patternNumOutArray = new int[1];
        final PointF localPoint = transformGlobalToPatternLocal(point, patternNumOutArray);
        final int patternNum = patternNumOutArray[0];
        final float localPosition = patternLocalPosition(localPoint);

        // Global story position = chunk index × waveChunk + local fraction × waveChunk. For
        // example, with storyLength 100, pattern 2 and fraction 0.5, the result is 62.5.
        float storyPosition = waveChunk * localPosition + patternNum * waveChunk;
        // The snaps are applied in order: user position first, then story progression, then
        // chapters. A later snap overrides an earlier one when both are within snapWidth.
        storyPosition = snapToUserPosition(storyPosition);
        storyPosition = snapToStoryProgression(storyPosition);
        return snapToChapter(storyPosition);
    }

    /**
     * Returns the point for the given position on the timeline.<br>
     *
     * @param position Timeline position.
     * @return Point coordinates.
     */
    public PointF pointForTimelinePosition(final float position) {
        float storyPos = position / storyLength;

        // The index is clamped so that position == storyLength maps to the end of the last
        // pattern, not the start of a fifth one. Positions outside 0 to storyLength also stay on
        // the drawn wave.
        int patternNum = (int) Math.floor((double) waveCount * storyPos);
        patternNum = Math.max(0, Math.min(patternNum, waveCount - 1));
        // The position is made relative to the pattern and then normalized by waveChunk to the
        // range 0 to 1 within the pattern. This fails if storyLength is zero, because waveChunk is
        // then zero.
        final float patternPos = position - patternNum * waveChunk;
        final PointF localPoint = patternLocalPoint(patternPos / waveChunk);
        return transformPatternLocalToGlobal(localPoint, patternNum);
    }

    /**
     * Snaps the cursor to a chapter when close enough.<br>
     *
     * @param storyPosition Current story position.
     * @return Snapped position.
     */
    private float snapToChapter(final float storyPosition) {
        for (final float p : Story.get().getScenePositions()) {
            if (Math.abs(p - storyPosition) <= snapWidth()) {
                return p;
            }
        }
        return storyPosition;
    }

    /**
     * Snaps the cursor to the user position when close enough.<br>
     *
     * @param storyPosition Current story position.
     * @return Snapped position.
     */
    private float snapToUserPosition(final float storyPosition) {
        return Math.abs(userPosition - storyPosition) <= snapWidth() ? userPosition : storyPosition;
    }

    /**
     * Snaps the cursor to the story progression when close enough.<br>
     *
     * @param storyPosition Current story position.
     * @return Snapped position.
     */
    private float snapToStoryProgression(final float storyPosition) {
        return Math.abs(storyProgression - storyPosition) <= snapWidth() ? storyProgression : storyPosition;
    }

    /**
     * Converts a point in pattern local coordinates to view coordinates.
     *
     * @param localPoint Point in pattern local coordinates.
     * @param patternNum Index of the pattern.
     * @return PointF
     */
    private PointF transformPatternLocalToGlobal(final PointF localPoint, final int patternNum) {
        final PointF point = new PointF(localPoint.x, localPoint.y);
        // Local coordinates span a unit square rotated by 45°, and its diagonal covers waveWidth.
        // The edge is therefore waveWidth / √2.
        final float edgeSize = waveWidth / (float) Math.sqrt(2);
        point.x *= edgeSize;
        point.y *= edgeSize;
        // Shifting y by one edge before rotating puts local (0, 1) on the rotation origin, so each
        // pattern starts at the left edge of its slot.
        point.y -= edgeSize;
        final float xnew = (float) (point.x * Math.cos(Math.PI / 4d) - point.y * Math.sin(Math.PI / 4d));
        final float ynew = (float) (point.x * Math.sin(Math.PI / 4d) + point.y * Math.cos(Math.PI / 4d));
        point.x = xnew;
        // The integer division waveWidth / 2 truncates odd widths by half a pixel.
        // transformGlobalToPatternLocal uses the same integer expression, so the two transforms
        // stay inverse to each other.
        point.y = waveWidth / 2 + ynew;
        // Each pattern is offset by one waveWidth per index, so pattern n starts at x = n ×
        // waveWidth before padding is added.
        point.x += waveWidth * patternNum;
        point.x += padding;
        point.y += padding;
        return point;
    }

    /**
     * Converts a point in view coordinates to pattern local coordinates.
     *
     * @param globalPoint Point in view coordinates.
     * @param outPatternNum Receives the index of the pattern at index 0.
     * @return PointF
     */
    private PointF transformGlobalToPatternLocal(final PointF globalPoint, final int[] outPatternNum) {
        // This is not a copy, so the caller's point is shifted by the padding in place. Touch
        // points passed to userDidTouch are changed after the call.
        final PointF gbPoint = globalPoint;
        gbPoint.x -= padding;
        gbPoint.y -= padding;

        int patNum = (int) Math.floor(gbPoint.x / waveWidth);
        patNum = Math.max(0, Math.min(patNum, waveCount - 1));
        float localX = gbPoint.x - waveWidth * patNum;
        final float localY = gbPoint.y;
        // Near a slot's left quarter, a point below the diagonal belongs to the tail of the
        // previous pattern. The patterns overlap horizontally because they are rotated.
        if (patNum > 0 && localX < waveWidth / 4f && localY - waveWidth / 2f > localX) {
            patNum--;
        }
        // This is the mirror of the rule above: in the right quarter, a point above the opposite
        // diagonal belongs to the next pattern.
        if (patNum < waveCount - 1 && localX > waveWidth * 3f / 4f && localY - waveWidth / 2f < -(waveWidth - localX)) {
            patNum++;
        }
        // Clamping again keeps the index in the range 0 to waveCount - 1 after the adjustments
        // above.
        patNum = Math.max(0, Math.min(patNum, waveCount - 1));
        outPatternNum[0] = patNum;
        // localX is recomputed because patNum may have changed. The local point must be measured
        // from the chosen pattern's origin.
        localX = gbPoint.x - waveWidth * patNum;

        final PointF local = new PointF(localX, localY);
        local.y -= waveWidth / 2;
        // This rotates by -45° and undoes the scaling, which is the exact inverse of
        // transformPatternLocalToGlobal.
        final float xnew = (float) (local.x * Math.cos(-Math.PI / 4d) - local.y * Math.sin(-Math.PI / 4d));
        final float ynew = (float) (local.x * Math.sin(-Math.PI / 4d) + local.y * Math.cos(-Math.PI / 4d));
        final float edgeSize = waveWidth / (float) Math.sqrt(2);
        local.x = xnew;
        local.y = ynew + edgeSize;
        local.x /= edgeSize;
        local.y /= edgeSize;
        return local;
    }

    /**
     * Pattern local length.
     * 
     * @return Length.
     */
    private float getPatternPixelLength() {
        // Total length of one pattern in units of the square's edge: 0.75 + 0.5 + 0.75 straight
        // parts plus two half circles of radius 0.25 (2 × π/4), which gives 2 + π/2 ≈ 3.5708. It
        // must match the sum of segs, or pixelsPerUnit and the dot spacing drift from the drawn
        // wave.
        final double patternLength = 2 + Math.PI / 2;
        // The edge of the rotated unit square is waveWidth / √2, so the pattern length is scaled
        // by that edge. With waveWidth 200, this is about 3.5708 × 141.42 ≈ 505 px.
        return (float) patternLength * waveWidth / (float) Math.sqrt(2);
    }

    /** Wave segments. */
    private List<WavePatternSegment> _segments;
    
    /**
     * Pattern segments.
     * 
     * @return Segments.
     */
    private List<WavePatternSegment> getPatternLocalSegments() {
        if (_segments == null || _segments.isEmpty()) {
            _segments = new ArrayList<TimelineView.WavePatternSegment>();

            float totalLength = 0;
            // The pattern always has exactly five segments, matching the length of segs.
            for (int s = 0; s < segs.length; s++) {
                totalLength += segs[s];
            }

            float curPos = 0;
            for (int s = 0; s < segs.length; s++) {
                final WavePatternSegment segment = new WavePatternSegment();
                segment.start = curPos;
                // Segment lengths are normalized so the whole pattern covers 0 to 1. segment.start
                // is the running sum of the lengths.
                segment.length = segs[s] / totalLength;
                switch (s) {
                    case 0:
                        segment.p1 = new PointF(0, 1);
                        segment.p2 = new PointF(0, 0.25f);
                        segment.isArc = false;
                        segment.isUp = true;
                        break;
                    case 1:
                        segment.p1 = new PointF(0, 0.25f);
                        segment.p2 = new PointF(0.5f, 0.25f);
                        segment.isArc = true;
                        segment.isUp = true;
                        break;
                    case 2:
                        segment.p1 = new PointF(0.5f, 0.25f);
                        segment.p2 = new PointF(0.5f, 0.75f);
                        segment.isArc = false;
                        segment.isUp = false;
                        break;
                    case 3:
                        segment.p1 = new PointF(0.5f, 0.75f);
                        segment.p2 = new PointF(1, 0.75f);
                        segment.isArc = true;
                        segment.isUp = false;
                        break;
                    case 4:
                        segment.p1 = new PointF(1, 0.75f);
                        segment.p2 = new PointF(1, 0f);
                        segment.isArc = false;
                        segment.isUp = true;
                        break;

                    default:
                        break;
                }
                _segments.add(segment);
                curPos += segment.length;
            }
        }

        return _segments;
    }

    /**
     * Point for local pattern.
     * 
     * @param t Local pattern position.
     * @return Point.
     */
    private PointF patternLocalPoint(final float t) {
        final List<WavePatternSegment> segments = getPatternLocalSegments();
        WavePatternSegment segment = null;
        PointF point = new PointF(0, 0);
        for (final WavePatternSegment seg : segments) {
            // The last segment whose start is at or before t is chosen. A negative t matches none,
            // and (0, 0) is returned.
            if (seg.start <= t) {
                segment = seg;
            }
        }
        if (segment != null) {
            point = segment.pointForPosition(t);
        }
        return point;
    }

    /**
     * Position for the local pattern.
     * 
     * @param localPoint Local point.
     * @return Position.
     */
    private float patternLocalPosition(final PointF localPoint) {
        final List<WavePatternSegment> segments = getPatternLocalSegments();
        WavePatternSegment segment = null;
        // Only segments within a distance of 2 are considered. The <= comparison means that on
        // ties the later segment wins.
        float minDistance = 2;
        for (final WavePatternSegment seg : segments) {
            final float segDistance = seg.distanceFromPoint(localPoint);
            if (segDistance <= minDistance) {
                minDistance = segDistance;
                segment = seg;
            }
        }

        return segment != null ? segment.positionForPoint(localPoint) : 0f;
    }

    /**
     * Wave segment. Every pattern is made by five segments.
     */
    private static class WavePatternSegment {
        /** Start position on the pattern. */
        public float start;
        /** Length on the pattern. */
        public float length;
        /** Start point. */
        public PointF p1;
        /** End point. */
        public PointF p2;
        /** Arc or straight line. */
        public boolean isArc;
        /** Arc up or down. */
        public boolean isUp;

        /**
         * Distance of the given point from the segment.
         * 
         * @param point Point.
         * @return Distance.
         */
        public float distanceFromPoint(final PointF point) {
            float d = 2;
            if (isArc) {
                float radius = (this.p2.x - this.p1.x) / 2f;
                final float margin = 0.25f;
                // An arc's distance is coarse: 0 inside a bounding box enlarged by the margin, and
                // 2 (which still counts) outside it. This lets an arc win over the nearby straight
                // segments.
                float by = isUp ? this.p1.y - radius - margin * 2f : this.p1.y;
                float bx = this.p1.x - margin;
                RectF bBox = new RectF(bx, by, bx + radius * 2f + margin * 2f, by + radius + margin * 2f);
                if (bBox.contains(point.x, point.y)) {
                    d = 0f;
                }
            } else {
                final double numerator = (this.p2.y - this.p1.y) * point.x - (this.p2.x - this.p1.x) * point.y + this.p2.x * this.p1.y
                        - this.p2.y * this.p1.x;
                final double denominator = (this.p2.y - this.p1.y) * (this.p2.y - this.p1.y) + (this.p2.x - this.p1.x)
                        * (this.p2.x - this.p1.x);
                // For a straight segment this is the perpendicular distance from the point to the
                // infinite line through p1 and p2, not to the segment itself.
                d = (float) (Math.abs(numerator) / Math.sqrt(denominator));
            }
            return d;
        }

        /**
         * Point corresponding to the given position.
         * 
         * @param t Position on the segment.
         * @return Point.
         */
        public PointF pointForPosition(final float t) {
            float sens = 1f;
            PointF point = new PointF(this.p1.x, this.p1.y);
            float posFactor = (t - this.start) / this.length;
            posFactor = Math.max(0f, Math.min(1f, posFactor));

            final PointF vec = new PointF(this.p2.x - this.p1.x, this.p2.y - this.p1.y);
            if (this.isArc) {
                final PointF center = new PointF(p1.x + vec.x / 2f, p1.y + vec.y / 2f);
                final float radius = vec.x / 2f;
                if (isUp) {
                    sens = -1f;
                }
                // The angle runs from π to 0 as posFactor goes from 0 to 1. For upward arcs it is
                // negated so the arc bulges toward smaller y.
                point.x = center.x + (float) Math.cos(sens * (Math.PI - posFactor * Math.PI)) * radius;
                point.y = center.y + (float) Math.sin(sens * (Math.PI - posFactor * Math.PI)) * radius;
            } else { // It' a line, so the point must be on the p1-p2 vector.
                point = new PointF(this.p1.x + vec.x * posFactor, this.p1.y + vec.y * posFactor);
            }
            return point;
        }

        /**
         * Position corresponding to the given point.
         * 
         * @param point Point.
         * @return Position of the given point on the segment.
         */
        public float positionForPoint(final PointF point) {
            float posFactor;
            final PointF vec = new PointF(this.p2.x - this.p1.x, this.p2.y - this.p1.y);
            if (this.isArc) {
                final PointF center = new PointF(p1.x + vec.x / 2f, p1.y + vec.y / 2f);
                PointF p = new PointF(point.x - center.x, point.y - center.y);
                float f = isUp ? -p.y : p.y;
                // This is the inverse of pointForPosition's angle mapping. The result is clamped
                // to the range 0 to 1 below.
                final float angle = (float) (Math.atan2(p.x, f) + Math.PI / 2d);
                posFactor = (float) (angle / Math.PI);
            } else { // It' a line, so the point must be on the p1-p2 vector.
                // Straight segments are vertical, since p1.x equals p2.x, so y alone gives the
                // fraction along them.
                final float size = vec.y;
                posFactor = (point.y - this.p1.y) / size;
            }
            posFactor = Math.max(0f, Math.min(1f, posFactor));
            final float position = posFactor * length + start;

            return position;
        }
    }

    /**
     * Listener for user actions on the timeline.
     */
    public interface TimelineDelegate {
        /**
         * Listener for the timeline cursor movement.<br>
         *
         * @param timeline TimelineView.
         */
        void timelineCursorDidMove(TimelineView timeline);
    }
}
