/*
 * Builds a borderless dialog around a transparent WebView that loads a sharing web page, passing
 * the user's locale as a query parameter, with a close button above it. onCreateDialog inflates
 * the layout, configures the WebView and the button, shows the dialog and returns it. onClick
 * dismisses the dialog kept in mDialog, so it depends on onCreateDialog having run first.
 */
package fr.calravex.phallaina.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.core.UserSettings;
import fr.calravex.phallaina.utils.UIHelper;

/**
 * Dialog showing the app sharing web page in a WebView.
 */
public class AppSharingFragment extends DialogFragment implements View.OnClickListener {
    // Web view and closure
    private WebView webView;
    private Button btnClose;
    /**
     * Kept as a field so that onClick can dismiss the same dialog that onCreateDialog built.
     */
    private Dialog mDialog;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout view

        mDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_web_view, null);

        webView = (WebView)view.findViewById(R.id.webview);

        String locale = UserSettings.getLocale();
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The locale from UserSettings goes into the lang query parameter, so the page is
        // requested in the user's language.
        webView.loadUrl("http://app.example/app_gift/?lang="+locale);

        // Set up closure
        btnClose = (Button) view.findViewById(R.id.webview_close);
        btnClose.setOnClickListener(this);

        PhallainaActivity main = PhallainaActivity.get();
        Drawable smallLogo = main.getResources().getDrawable(R.drawable.button_close);
        if (smallLogo != null) {
            // setCompoundDrawables draws a drawable only with the bounds already set on it, so the
            // icon is sized here to a 13dp square before it is attached above the button text.
            smallLogo.setBounds(0, 0, UIHelper.dpToPx(13), UIHelper.dpToPx(13));
            btnClose.setCompoundDrawables(null, smallLogo, null, null);
            float p = UIHelper.dpToPx(16);
            // The 16dp top padding leaves room for the icon placed on top of the text.
            btnClose.setPadding(0, (int)p, 0, 0);
        }

        // Nullify the title and apply layout
        mDialog.setTitle(null);
        mDialog.setContentView(view);
        mDialog.show();

        return mDialog;
    }

    @Override
    public void onClick(View v) {
        // The close button is the only view given this listener, so every click here closes the
        // dialog.
        mDialog.dismiss();
    }
}
