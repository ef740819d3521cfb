/*
 * Asks the user for a name and creates a bookmark from it in a borderless dialog with a text
 * field, a cancel button and a confirm button. On confirm with a non-empty name, the repository
 * creates the bookmark, it receives the typed name and it is handed to StoryController as the
 * current bookmark. Cancel only dismisses the dialog.
 */
package fr.calravex.phallaina.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.calravex.phallaina.R;
import fr.calravex.phallaina.core.BookmarkRepository;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.models.Bookmark;
import fr.calravex.phallaina.utils.UIHelper;
import fr.calravex.phallaina.views.PHButton;

/**
 * This fragment provides a way to create a new bookmark
 * and apply the change on the observers.
 */
public class BookmarkCreateFragment extends DialogFragment implements View.OnClickListener {
    // Text and buttons views
    private TextView mTitle;
    private EditText mBookmarkName;
    private PHButton mConfirmButton;
    private PHButton mCancelButton;

    // Dialog object
    private Dialog mDialog;

    // Dialog creation process
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout view
        mDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_bookmark_create, null);

        mTitle = (TextView)view.findViewById(R.id.bookmark_create_title);
        UIHelper.applyTextViewStyle(mTitle, R.string.bookmark_create_title);

        // Set up buttons
        mCancelButton = (PHButton) view.findViewById(R.id.bkCreateCancel);
        UIHelper.applyButtonStyle(mCancelButton, R.string.cancel);
        mCancelButton.setIsNegativeAction(true);
        mCancelButton.setOnClickListener(this);

        mConfirmButton = (PHButton) view.findViewById(R.id.bkCreateConfirm);
        UIHelper.applyButtonStyle(mConfirmButton, R.string.ok);
        mConfirmButton.setHasBorder(true);
        mConfirmButton.setOnClickListener(this);

        // Set up text field
        mBookmarkName = (EditText) view.findViewById(R.id.bookmark_create_field);
        UIHelper.applyEditTextStyle(mBookmarkName);
        // These padding values are raw pixels, not converted through dpToPx like other sizes in
        // these dialogs.
        mBookmarkName.setPadding(20,  10, 20, 10);

        // Nullify the title and apply layout
        mDialog.setTitle(null);
        mDialog.setContentView(view);
        mDialog.show();

        return mDialog;
    }

    /**
     * Click event dispatching.
     */
    @Override
    public void onClick(View v) {
        // Buttons are told apart by comparing the clicked view with the stored fields, so only
        // these two views are expected to use this listener.
        if (v == mCancelButton)
            mDialog.dismiss();
        else if (v == mConfirmButton) {
            String name = mBookmarkName.getText().toString();
            // An empty name leaves the dialog open and creates nothing; a name made only of spaces
            // is not empty and is accepted.
            if (!name.isEmpty()) {
                // The repository creates the bookmark first, and the name is set on the returned
                // object afterwards.
                Bookmark newBK = BookmarkRepository.get().createBookmark();
                newBK.setName(name);

                // The new bookmark becomes StoryController's current bookmark right after it gets
                // its name.
                StoryController.get().setBookmark(newBK, false);

                // The dialog closes only once a bookmark has been created.
                mDialog.dismiss();
            }
        }
    }
}
