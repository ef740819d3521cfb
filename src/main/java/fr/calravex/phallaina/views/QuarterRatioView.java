package fr.calravex.phallaina.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * View whose height is a quarter of its width, e.g. room for four square patterns side by side.
 */
public class QuarterRatioView extends View {

    public QuarterRatioView(Context context) {
        super(context);
    }

    public QuarterRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored, and the division truncates: width 1080 gives 270, and so
        // does 1081.
        setMeasuredDimension(width, width / 4);
    }
}
