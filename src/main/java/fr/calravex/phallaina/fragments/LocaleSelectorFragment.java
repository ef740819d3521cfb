/*
 * Shows the French and English locale buttons and highlights the one matching the saved locale
 * with the current bookmark's color. A click stores the new locale and tells the player to update.
 * It refreshes the highlight and lets the activity show a loading state. Bookmark events received
 * through the bus between onCreateView and onDestroyView refresh the highlight, since the bookmark
 * color may have changed.
 */
package fr.calravex.phallaina.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.core.CorePlayer;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.core.UserSettings;
import fr.calravex.phallaina.events.BookmarkRepositoryDidChangeEvent;
import fr.calravex.phallaina.events.PlayerBookmarkDidChangeEvent;
import fr.calravex.phallaina.utils.UIHelper;

import java.util.ArrayList;

/**
 * Fragment with locale control.
 */
public class LocaleSelectorFragment extends Fragment implements View.OnClickListener {





    /**
     * Observed events
     */
    private EventBus bus = EventBus.getDefault();



    /** Views */
    private Button btnFR, btnEN;


    private boolean didInit;


    /**
     * Both buttons in one list, so updateViews can restyle them in a single loop.
     */
    private ArrayList<Button> langButtons;


    public LocaleSelectorFragment() {
        super();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_locale_selector, container, false);



        String lang = UserSettings.getLocale();


        this.btnFR = (Button)view.findViewById(R.id.locale_button_fr);
        // The tag holds the locale code; onClick stores it and updateViews compares it with the
        // saved locale.
        this.btnFR.setTag("fr");
        this.btnFR.setOnClickListener(this);
        // The initial style is chosen by comparing the saved locale with each button's code.
        UIHelper.applyLocaleButtonStyle(btnFR, "fr", lang.equals("fr"));

        this.btnEN = (Button)view.findViewById(R.id.locale_button_en);
        this.btnEN.setTag("en");
        this.btnEN.setOnClickListener(this);
        UIHelper.applyLocaleButtonStyle(btnEN, "en", lang.equals("en"));

        this.langButtons = new ArrayList<Button>();
        this.langButtons.add(btnFR);
        this.langButtons.add(btnEN);


        // Register to events
        this.bus.register(this);


        updateViews();


        return view;
    }

    @Override
    public void onDestroyView() {
        this.bus.unregister(this);
        super.onDestroyView();
    }





    /**
     * Highlights the button whose language equals the saved locale, for example tag "fr" with
     * saved locale "fr", and gives every other button the system button color.
     */
    private void updateViews() {

        String lang = UserSettings.getLocale();


        for(Button btn : this.langButtons) {
            Object tag = btn.getTag();


            // Falls back to the button's text when no tag is set; the result is lowercased before
            // the comparison.
            String btnLang = btn.getText().toString();

            if(tag != null)
                btnLang = tag.toString();

            boolean selected = btnLang.toLowerCase().equals(lang);

            // get the bookmark color
            int colorIndex = StoryController.get().getBookmark().getColorIndex();

            if(selected) {
                btn.setTextColor(UIHelper.colorValueForIndex(colorIndex));
            }
            else {
                btn.setTextColor(UIHelper.colorForSystemButtons());
            }
        }
    }





    /**
     * Simple touch event handling.
     * @param v
     */
    @Override
    public void onClick(View v) {
        if(v == btnFR || v == btnEN) {

            // The tag set in onCreateView is the locale code that gets stored.
            UserSettings.setLocale(v.getTag().toString());

            CorePlayer.get().shouldUpdateLocale();

            updateViews();

            // let the activity show a loading state while the locale changes
            PhallainaActivity.get().pretendLoading();
        }
    }






    /**
     * Update on bookmark change.
     * @param e
     */
    public void onEvent(PlayerBookmarkDidChangeEvent e) {

        PhallainaActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // EventBus onEvent runs on the posting thread, so the restyle is posted to the UI
                // thread.
                updateViews();
            }
        });
    }




    /**
     * Update on bookmark repository change.
     * @param e
     */
    public void onEvent(BookmarkRepositoryDidChangeEvent e) {


        PhallainaActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }





}
