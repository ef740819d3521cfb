/*
 * Draws a bookmark as a circular scene icon with a coloured arc around it showing progression, and
 * acts as a button that takes the user to that bookmark. It always holds a Bookmark: either a
 * placeholder it creates and listens to when none is given, or the one passed to setBookmark.
 * Scene changes arrive through the BookmarkDelegate callbacks, which reload the icon through
 * updateSceneInfo only when the scene index changes, while metadata changes just trigger a redraw.
 * Touches highlight the view, and on release it asks StoryController either to jump to a position
 * or to apply the bookmark.
 */
package fr.calravex.phallaina.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.models.Bookmark;
import fr.calravex.phallaina.models.Scene;
import fr.calravex.phallaina.utils.UIHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class BookmarkView extends View implements Bookmark.BookmarkDelegate {
    private boolean highlightedState;
    private Bookmark bookmark;
    public boolean showProgression;
    public boolean shouldAnimateImageChange;
    public boolean actAsButton;
    /**
     * Starts at -1 so the first scene seen always differs and triggers an icon load.
     */
    private int currentSceneIndex;
    private Bitmap bitmap;
    public float lineWidth;
    public float refPosition;
    private RectF viewRect;
    /**
     * True while the view holds its own placeholder; it decides what a tap does.
     */
    private boolean isFakeBookmark;

    public BookmarkView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public BookmarkView(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        lineWidth = UIHelper.dpToPx(4);
        // The size is still 0 at construction, so this rect is empty until onSizeChanged replaces
        // it.
        viewRect = new RectF(0, 0, getWidth(), getHeight());

        highlightedState = false;
        currentSceneIndex = -1;
        actAsButton = true;
        shouldAnimateImageChange = false;

        bookmark = new Bookmark();
        // The placeholder's delegate is this view, so its scene and metadata callbacks redraw it.
        bookmark.delegate = this;
        isFakeBookmark = true;
        invalidate();
    }

    public void setHighlightedState(boolean highlighted
    )
    {
        highlightedState = highlighted;
        invalidate();
    }

    public Bookmark getBookmark()
    {
        return bookmark;
    }

    public void setBookmark(Bookmark bk)
    {
        // A supplied bookmark is used as is, without setting its delegate here; null falls back to
        // a new placeholder.
        if (bk != null) {
            isFakeBookmark = false;
            bookmark = bk;
            updateSceneInfo();
        }
        else {
            bookmark = new Bookmark();
            bookmark.delegate = this;
            isFakeBookmark = true;
        }
        invalidate();
    }

    public void updateSceneInfo() {
        if (bookmark != null) {
            Scene scene = bookmark.getScene();
            // Comparing indices avoids reloading and rescaling the same icon on every scene
            // notification.
            if (scene != null && this.currentSceneIndex != scene.index)
            {
                this.currentSceneIndex = scene.index;
                loadIcon(scene.iconImageFile);
            }
        }
    }

    @Override
    public void bookmarkSceneDidChange(Bookmark bookmark)
    {
        updateSceneInfo();
        invalidate();
    }
    @Override
    public void bookmarkPositionDidChange(Bookmark bookmark) {}
    @Override
    public void bookmarkMetaDataDidChange(Bookmark bookmark)
    {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning true on every event keeps the gesture directed at this view so ACTION_UP
        // arrives; when the view is not acting as a button, false lets the event go elsewhere.
        if (actAsButton) {
            switch(motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setHighlightedState(true);
                    break;
                case MotionEvent.ACTION_UP:
                    setHighlightedState(false);
                    // A placeholder has no stored bookmark to apply, so only its story position is
                    // used.
                    if (isFakeBookmark) {
                        StoryController.get().jumpToStoryPosition(this.bookmark.getStoryPosition(), true);
                    }
                    else {
                        StoryController.get().setBookmark(this.bookmark, false);
                    }
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewRect = new RectF(0, 0, w, h);
        invalidate();
    }

    private void loadIcon(String iconFile) {
        if (iconFile != null && !iconFile.isEmpty()) {
            String filePath = iconFile;

            // remove first slash
            if (filePath.startsWith("/")) {
                // Asset paths are relative to the assets root, so "/icons/a.png" becomes
                // "icons/a.png".
                filePath = filePath.substring(1);
            }

            InputStream is = null;
            BufferedInputStream bis = null;
            try
            {
                /* asset*/
                is = PhallainaActivity.get().getAssets().open(filePath);
                bis = new BufferedInputStream(is);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = false;
                Bitmap b = BitmapFactory.decodeStream(bis);

                int iconSize = UIHelper.dpToPx(90);
                // The icon is scaled to a fixed 90dp square whatever the view's size.
                bitmap = Bitmap.createScaledBitmap(b, iconSize, iconSize, false);

                if( is != null )
                    is.close();
                if( bis != null )
                    bis.close();
            }
            catch (Exception e)
            {
                Log.e("Error reading file", e.toString());
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float displayedProgression = 1.0f;
        if (this.showProgression && bookmark != null)
        {
            displayedProgression = bookmark.getProgressionRatio();
        }

        float renderLineWidth = lineWidth;

        if (highlightedState) {
            // While pressed, the stroke is halved and the icon alpha drops to 200 of 255 as touch
            // feedback.
            renderLineWidth = lineWidth / 2f;
        }

        // Set image alpha
        int imageAlpha = highlightedState ? 200 : 255;

        float width = getWidth();
        // A corner radius of half the width turns the rounded rect into a circle when the view is
        // square.
        float radius = getWidth() / 2f;

        if(bitmap != null) {
            BitmapShader shader;
            // With CLAMP the bitmap is drawn at its own size from the top-left, and its edge
            // pixels extend past it if the view is larger.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
            paint.setAlpha(imageAlpha);
            canvas.drawRoundRect(viewRect, radius, radius, paint);
        }

        Paint arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(renderLineWidth);
        arcPaint.setStyle(Paint.Style.STROKE);

        // Set arc color
        arcPaint.setColor(bookmark.getColorValue());
        // The oval is inset by half the stroke so the stroke stays inside the view, and it uses
        // the width for both sides, which assumes a square view. The arc starts at -90°, the top,
        // and sweeps clockwise, so a progression of 0.25 gives 90° and ends at the right. Without
        // showProgression the ratio stays 1 and the full ring is drawn.
        canvas.drawArc(new RectF(renderLineWidth / 2f, renderLineWidth / 2, width - renderLineWidth / 2f, width - renderLineWidth / 2f), -90f, displayedProgression * 360f, false, arcPaint);
    }
}
