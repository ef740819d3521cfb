/*
 * Draws a small filled triangle in the bookmark's colour that sits around a BookmarkView and
 * points from this view's centre toward a target point. setBookmarkView supplies the source of
 * size and colour, and setTargetPoint supplies the direction and triggers a redraw. onMeasure adds
 * getMargin on each side of the bookmark so the arrow fits. Once a bookmark view is set, a target
 * point must be set before the first draw, because onDraw reads it directly.
 */
package fr.calravex.phallaina.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import fr.calravex.phallaina.PhallainaActivity;

public class BookmarkArrowView extends View {
    /**
     * Given in dp and converted to pixels once in init, so these fields hold pixels afterwards.
     */
    private float kArrowLength = 15f;
    private float kArrowWidth = 12f;
    private BookmarkView bookmarkView;
    private PointF targetPoint;

    public BookmarkArrowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public BookmarkArrowView(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Resources come from the running PhallainaActivity rather than the passed context, so
        // that activity must exist when the view is built.
        Resources r = PhallainaActivity.get().getResources();
        kArrowLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, kArrowLength, r.getDisplayMetrics());
        kArrowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, kArrowWidth, r.getDisplayMetrics());

    }

    public void setTargetPoint(PointF point)
    {
        targetPoint = point;
        invalidate();
    }

    public void setBookmarkView(BookmarkView bkView)
    {
        bookmarkView = bkView;
    }

    public float getMargin() { return kArrowLength; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Without a bookmark view there is no content size, so the sizes from the specs are taken
        // as given.
        if (bookmarkView == null) {
            setMeasuredDimension(widthSize, heightSize);
        }

        else{

            // bookmark size plus the arrow margin on each side
            int desiredWidth = (int) (bookmarkView.getWidth() + getMargin() * 2);
            // With a 90px bookmark and a 15dp margin at density 2 (30px), the desired height is 90
            // + 2×30 = 150px; the width is computed the same way.
            int desiredHeight = (int) (bookmarkView.getHeight() + getMargin() * 2);



            int width;
            int height;

            //Measure Width
            if (widthMode == MeasureSpec.EXACTLY) {
                //Must be this size
                width = widthSize;
            } else if (widthMode == MeasureSpec.AT_MOST) {
                //Can't be bigger than...
                width = Math.min(desiredWidth, widthSize);
            } else {
                //Be whatever you want
                width = desiredWidth;
            }

            //Measure Height
            if (heightMode == MeasureSpec.EXACTLY) {
                //Must be this size
                height = heightSize;
            } else if (heightMode == MeasureSpec.AT_MOST) {
                //Can't be bigger than...
                height = Math.min(desiredHeight, heightSize);
            } else {
                //Be whatever you want
                height = desiredHeight;
            }

            //MUST CALL THIS
            setMeasuredDimension(width, height);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (bookmarkView != null)
        {
            float width = getWidth();
            float height = getHeight();
            // draw arrow since it's the render part
            Path trianglePath = new Path();
            // The apex starts at the top edge relative to the origin, with the base
            // kArrowLength×1.1 below it, so before rotation the arrow points straight up from the
            // centre.
            trianglePath.moveTo(0f,  -height/2);
            trianglePath.lineTo(kArrowWidth / 2f, -height/2 + kArrowLength * 1.1f);
            trianglePath.lineTo(-kArrowWidth / 2f, -height/2 + kArrowLength * 1.1f);
            trianglePath.lineTo(0f, -height/2);
            trianglePath.close();

            // center view point
            PointF center = new PointF(getX() + width / 2f, getY() + height / 2f);

            // The centre is built from getX/getY, so targetPoint must be in the parent's
            // coordinates, the same space as this view's position.
            PointF origin =  new PointF( targetPoint.x - center.x, targetPoint.y - center.y);

            // compute angle
            float bearingRadians = (float) (Math.PI / 2f) + (float) Math.atan2( origin.y, origin.x );

            Matrix rotMat = new Matrix();
            // atan2 measures from the +x axis, and an arrow pointing up sits at -90° in screen
            // coordinates, so adding 90° aligns it. A target straight to the right gives atan2 = 0
            // and a rotation of 90°, which moves the apex from (0,-h/2) to (h/2,0).
            rotMat.setRotate((float) Math.toDegrees(bearingRadians));
            trianglePath.transform(rotMat);

            Matrix transMat = new Matrix();
            // adjust position
            transMat.setTranslate(width / 2f, height / 2f);
            // The path is rotated around the origin first and only then moved to the view centre;
            // in the reverse order the arrow would swing around the top-left corner.
            trianglePath.transform(transMat);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(bookmarkView.getBookmark().getColorValue());
            canvas.drawPath(trianglePath, paint);
        }
    }
}
