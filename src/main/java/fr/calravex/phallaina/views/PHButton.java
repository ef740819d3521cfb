/*
 * A Button whose background drawable is rebuilt by updateStyle from one of three resources
 * whenever the colour, border colour, border flag or negative flag changes. The negative style
 * takes precedence over the others. Otherwise a bordered shape gets a 2px stroke in borderColor,
 * and a plain shape is filled with colorValue. A touch listener dims the button while it is
 * pressed.
 */
package fr.calravex.phallaina.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.SplashActivity;

public class PHButton extends Button
{
    private int colorValue;

    private boolean hasBorder = false;
    private int borderColor = Color.WHITE;
    private boolean isNegativeAction = false;

    private static Context getActivityContext()
    {
        // Prefers PhallainaActivity, then SplashActivity, and otherwise returns null; updateStyle
        // needs one of them to be running to load resources.
        return PhallainaActivity.get() != null ? PhallainaActivity.get() : (SplashActivity.get() != null ? SplashActivity.get() : null);
    }

    public PHButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    setAlpha(0.8f);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setAlpha(1);
                }
                // Returning false leaves the touch to Button's own handling, so clicks still fire
                // after the alpha change.
                return false;
            }
        });

    }

    /**
     * Set the color of the button. The button shape will be set according to the requested style.
     */
    public void setBookmarkColor(final int colorValue, boolean animated)
    {
        this.colorValue = colorValue;
        updateStyle();
    }

    public void setBorderColor(final int colorValue)
    {
        this.borderColor = colorValue;
        updateStyle();
    }

    public void setHasBorder(boolean withBorder)
    {
        this.hasBorder = withBorder;
        updateStyle();
    }

    public void setIsNegativeAction(boolean negative)
    {
        this.isNegativeAction = negative;
        updateStyle();
    }

    private void updateStyle()
    {
        Drawable drawable;

        if (this.isNegativeAction)
        {
            // The negative style is neither mutated nor recoloured, so colorValue and borderColor
            // have no effect while it is set.
            drawable = getActivityContext().getResources().getDrawable(R.drawable.phallaina_button_negative);
        }
        else {
            // Set color
            if (this.hasBorder)
            {
                // mutate gives this button its own drawable state, so the stroke set below stays
                // on this instance.
                drawable = getActivityContext().getResources().getDrawable(R.drawable.phallaina_button_bordered).mutate();
                // The cast requires the resource to be a shape drawable; the bordered style keeps
                // the resource's fill and only sets the stroke.
                GradientDrawable bgShape = (GradientDrawable) drawable;
                if (bgShape != null)
                {
                    bgShape.setStroke(2, this.borderColor);
                }
            }
            else{
                drawable = getActivityContext().getResources().getDrawable(R.drawable.phallaina_button).mutate();
                GradientDrawable bgShape = (GradientDrawable) drawable;
                if (bgShape != null)
                {
                    // The drawable is mutated, so its colour does not reach other buttons using
                    // the same resource.
                    bgShape.setColor(this.colorValue);
                }
            }
        }

        this.setBackground(drawable);
    }
}
