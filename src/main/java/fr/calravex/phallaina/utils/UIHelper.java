/*
 * Shared styling helpers for the app's widgets: fonts, text sizes, bookmark colors and tinted
 * button shapes. Every method resolves resources through getContext, which takes the main activity
 * or else the splash activity. The two Brandon typefaces are loaded from assets when the class
 * initializes, so the class must first be used while one of those activities exists. Bookmark
 * colors are addressed by an index from 0 to colorIndexCount() - 1, which colorValueForIndex turns
 * into a color and textColorValueForIndex into a contrasting text color.
 */
package fr.calravex.phallaina.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.SplashActivity;

public class UIHelper {
    static final public Typeface typeBrandonMedium = Typeface.createFromAsset(getContext().getAssets(),
            "fonts/Brandon_med.otf");
    static final public Typeface typeBrandonBold = Typeface.createFromAsset(getContext().getAssets(),
            "fonts/Brandon_bld.otf");

    private static Context getContext()
    {
        Context ctx = null;
        if (PhallainaActivity.get()!=null)
        {
            ctx = PhallainaActivity.get();
        }
        else if (SplashActivity.get()!=null)
        {
            ctx = SplashActivity.get();
        }
        return ctx;
    }
    /**
     * Converts using the screen density and truncates toward zero: at density 1.5, 25 dp is 37.5
     * px and returns 37.
     */
    public static int dpToPx(int dp)
    {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics()
        );
    }
    /**
     * Index 6 is also the fallback colorValueForIndex uses for out-of-range indices and the
     * highlight color for the selected locale button.
     */
    public static int defaultColorIndex()
    {
        return 6;
    }

    public static int colorIndexCount()
    {
        return 10;
    }

    /**
     * Maps indices 0 to 9 to the bookmark_N color resource and resolves it to an ARGB int; any
     * other index, such as -1 or 10, yields bookmark_6.
     */
    public static int colorValueForIndex(int colorIndex)
    {
        int colorValue;
        switch (colorIndex)
        {
            case 0:
                colorValue = R.color.bookmark_0;
                break;
            case 1:
                colorValue = R.color.bookmark_1;
                break;
            case 2:
                colorValue = R.color.bookmark_2;
                break;
            case 3:
                colorValue = R.color.bookmark_3;
                break;
            case 4:
                colorValue = R.color.bookmark_4;
                break;
            case 5:
                colorValue = R.color.bookmark_5;
                break;
            case 6:
                colorValue = R.color.bookmark_6;
                break;
            case 7:
                colorValue = R.color.bookmark_7;
                break;
            case 8:
                colorValue = R.color.bookmark_8;
                break;
            case 9:
                colorValue = R.color.bookmark_9;
                break;

            default:
                colorValue = R.color.bookmark_6;
                break;
        }
        return getContext().getResources().getColor(colorValue);
    }

    public static Typeface getPhallainaType()
    {
        return typeBrandonMedium;
    }

    public static String localize(int stringID)
    {
        return getContext().getResources().getString(stringID);
    }

    public static void setButtonText(Button button, String title, boolean reduceSize)
    {
        // Unlike the other styling methods, a null button is ignored here; title must still be
        // non-null.
        if (button != null)
        {
            button.setTypeface(typeBrandonMedium);
            if (isPhone())
            {
                // Tablets get text 3 dp larger, and reduceSize takes 1 dp off in both cases.
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, reduceSize ? 11 : 12);
            }
            else
            {
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, reduceSize ? 14 : 15);
            }
            button.setText(title.toUpperCase());
        }
    }

    public static void applyButtonStyle(Button button, int titleID) {
        button.setTypeface(typeBrandonMedium);
        if (isPhone()) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }else{
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        button.setTextColor(Color.WHITE);

        // Width and height are given in dp and converted, so the button is 120 x 40 dp on any
        // density.
        button.setText(localize(titleID).toUpperCase());
        button.setWidth(UIHelper.dpToPx(120));
        button.setHeight(UIHelper.dpToPx(40));
    }

    public static int textColorValueForIndex(int colorIndex) {
        int textColorValue = Color.WHITE;
        // Indices 1 to 5 get black text, and every other index, including out-of-range ones, gets
        // white.
        if (colorIndex >= 1 && colorIndex <= 5) {
            textColorValue = Color.BLACK;
        }
        return textColorValue;
    }

    public  static int colorForSystemButtons()
    {
        return getContext().getResources().getColor(R.color.darkgray);
    }

    public static void applyTextViewStyle(TextView textView, int titleID)
    {
        textView.setTypeface(typeBrandonMedium);
        textView.setText(localize(titleID).toUpperCase());
    }

    public static void applyEditTextStyle(EditText text)
    {
        text.setTypeface(typeBrandonMedium);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        text.setTextColor(Color.WHITE);
        // setPadding takes pixels, so this padding does not scale with density, unlike the dp text
        // size.
        text.setPadding(10, 10, 10, 10);
        text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        text.setHint(R.string.bookmark_name_title);
    }

    public static void applyLocaleButtonStyle(Button button, String lang, boolean isSelectedLocale) {
        button.setTypeface(typeBrandonBold);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        button.setText(lang.toUpperCase());
        // The selected language is drawn in the default bookmark color and the others in the
        // system button gray.
        if (isSelectedLocale)
            button.setTextColor(colorValueForIndex(UIHelper.defaultColorIndex()));
        else{
            button.setTextColor(colorForSystemButtons());
        }
    }

    public static boolean isPhone()
    {
        // The large and xlarge screen-size buckets count as tablets; small, normal and undefined
        // count as phones.
        boolean isTablet = ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        return !isTablet;
    }

    /**
     * Both drawables must be GradientDrawable shapes or the cast fails; the color is set on a
     * mutated copy, so other buttons loaded from the same resource keep theirs.
     */
    public static Drawable colorButtonDrawable(int colorValue, boolean isSelectedColor)
    {
        Drawable d;
        GradientDrawable shape;
        if (isSelectedColor)
        {
            d = getContext().getResources().getDrawable(R.drawable.color_button_selected).mutate();
            shape =(GradientDrawable) d;
            shape.setColor(colorValue);
        }
        else
        {
            d = getContext().getResources().getDrawable(R.drawable.color_button).mutate();
            shape =(GradientDrawable) d;
            shape.setColor(colorValue);
        }

        return d;
    }
}
