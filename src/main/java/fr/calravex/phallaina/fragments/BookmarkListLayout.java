/*
 * Caps the width the linear layout measures its RecyclerView at, so the list is sized by its items
 * up to maxWidth.
 */
package fr.calravex.phallaina.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

/**
 * Linear layout manager for the bookmark strip; the strip is never measured wider than maxWidth.
 */
public class BookmarkListLayout extends LinearLayoutManager {

    /**
     * Zero until setMaxWidth is called, which caps an unspecified or positive width at zero.
     */
    private int maxWidth;

    public BookmarkListLayout(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    @Override
    public void setMeasuredDimension(Rect childrenBounds, int wSpec, int hSpec) {
        int width = View.MeasureSpec.getSize(wSpec);
        // Example: with maxWidth 720, an EXACTLY 1080 spec becomes AT_MOST 720, so children
        // spanning 500 px give a 500 px strip. An EXACTLY 600 or AT_MOST 600 spec is kept as is.
        if (View.MeasureSpec.getMode(wSpec) == View.MeasureSpec.UNSPECIFIED || width > maxWidth) {
            wSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        }
        super.setMeasuredDimension(childrenBounds, wSpec, hSpec);
    }
}
