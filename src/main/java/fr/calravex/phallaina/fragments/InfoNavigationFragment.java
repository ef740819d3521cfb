/*
 * Shows the info button and a separate touch zone; a click on either one asks the activity to
 * present the info webview.
 */
package fr.calravex.phallaina.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;

/**
 * Navigation fragment with the info button, opening the info webview.
 */
public class InfoNavigationFragment extends Fragment implements View.OnClickListener {





    /**
     * Touch zones
     */
    private Button btnInfo;
    /**
     * A second, presumably larger, clickable area that has the same effect as the info button.
     */
    private Button btnInfoTouchZone;






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_navigation, container, false);

        this.btnInfo = (Button)view.findViewById(R.id.info);
        this.btnInfo.setOnClickListener(this);

        this.btnInfoTouchZone = (Button)view.findViewById(R.id.info_touchzone);
        this.btnInfoTouchZone.setOnClickListener(this);


        return view;
    }





    @Override public void onClick(View v) {
        if(v == btnInfo || v == btnInfoTouchZone) {
            PhallainaActivity.get().presentInfoWebview();
        }
    }
}
