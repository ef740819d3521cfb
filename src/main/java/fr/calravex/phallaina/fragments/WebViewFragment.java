/*
 * Builds a borderless dialog showing an HTML page from the app's assets in a transparent WebView,
 * with a close button that dismisses it. The file name depends on UserSettings.getLocale(), the
 * file is read line by line into one string, and that string is loaded with the asset folder as
 * base URL so relative links and images in the page resolve there.
 */
package fr.calravex.phallaina.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.core.UserSettings;
import fr.calravex.phallaina.utils.UIHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebViewFragment extends DialogFragment implements View.OnClickListener
{
	private WebView webView;
	private Button btnClose;
	/**
	 * Kept so onClick can dismiss the same dialog that onCreateDialog returned.
	 */
	private Dialog mDialog;
	
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{	
		mDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
	    View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_app_sharing, null);
	    
	    webView = (WebView) view.findViewById(R.id.sharing_webview);
	    
	    String locale = UserSettings.getLocale();
	    webView.setBackgroundColor(Color.TRANSPARENT);
	    webView.setScrollbarFadingEnabled(true);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    
	
	    String strHTML = "";
	    // Example: a locale value of "xx" gives html/phallaina_credits_xx.html.
	    String htmlFileName = "html/phallaina_credits_"+locale+".html";
        try{
           StringBuilder buf = new StringBuilder();
           InputStream inputStream = PhallainaActivity.get().getAssets().open(htmlFileName);
           BufferedReader in = new BufferedReader( new InputStreamReader(inputStream, "UTF-8"));
           String line;
           // readLine drops line breaks, so the lines are joined with no separator.
           while ((line = in.readLine()) != null) { buf.append(line); }
           in.close();
           strHTML = buf.toString();
        } catch (IOException e) {
        	// On a read failure the error is only logged and the dialog still opens.
        	Log.e("Phallaina", "Error loading html file");
        }
	
	    webView.loadDataWithBaseURL("file:///android_asset/", strHTML, "text/html", "utf-8", null);
	
	    btnClose = (Button)view.findViewById(R.id.sharing_webview_close);
	    btnClose.setOnClickListener(this);
	
        Drawable closeImg = PhallainaActivity.get().getResources().getDrawable(R.drawable.button_close);
        if (closeImg != null)
        {
            // The close icon is drawn 13dp square above the button text, with 16dp of top padding.
            closeImg.setBounds(0,0,UIHelper.dpToPx(13),UIHelper.dpToPx(13));
            btnClose.setCompoundDrawables(null, closeImg, null, null);
            float topPadding = UIHelper.dpToPx(16);
            btnClose.setPadding(0, (int) topPadding, 0, 0);
        }
	
	    mDialog.setTitle(null);
	    mDialog.setContentView(view);
	    mDialog.show();
	    return mDialog;
	}
	
	@Override
	public void onClick(View v)
	{
		mDialog.dismiss();
	}
}
