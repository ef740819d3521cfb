/*
 * Dialog with three choices about the current reading: cancel, go back to the start of the story,
 * or create a new named bookmark and make it the current one. onCreateDialog builds a borderless
 * dialog from the layout, styles its title, separator text, buttons and name field, and shows it
 * before returning it. onClick works out which button was tapped and acts on StoryController and
 * BookmarkRepository.
 */
package fr.calravex.phallaina.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.core.BookmarkRepository;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.models.Bookmark;
import fr.calravex.phallaina.utils.UIHelper;
import fr.calravex.phallaina.views.PHButton;

public class BookmarkResetFragment extends DialogFragment implements View.OnClickListener {
	
	
	private Dialog mDialog;
	private TextView mTitle;
	private TextView mOR;
	private PHButton mCancelButton;
	private PHButton mConfirmButton;
	private PHButton mBeginningButton;
	private EditText mBookmarkName;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_bookmark_reset, null);
		
		mTitle = (TextView)view.findViewById(R.id.bookmark_reset_title);
		UIHelper.applyTextViewStyle(mTitle, R.string.bookmark_newuser_title);

		mOR = (TextView)view.findViewById(R.id.bookmark_reset_or);
		UIHelper.applyTextViewStyle(mOR, R.string.or);
		
		mCancelButton = (PHButton)view.findViewById(R.id.bkResetCancel);
		UIHelper.applyButtonStyle(mCancelButton, R.string.cancel);
		mCancelButton.setIsNegativeAction(true);
		mCancelButton.setOnClickListener(this);
		
		mConfirmButton = (PHButton)view.findViewById(R.id.bkResetConfirm);
		UIHelper.applyButtonStyle(mConfirmButton, R.string.create);
		mConfirmButton.setHasBorder(true);
		mConfirmButton.setOnClickListener(this);

		mBeginningButton = (PHButton)view.findViewById(R.id.bkResetBeginning);
		UIHelper.applyButtonStyle(mBeginningButton, R.string.gotostart);
		mBeginningButton.setWidth(UIHelper.dpToPx(200));
		// The "go to start" button is tinted with the current bookmark's color.
		mBeginningButton.setBookmarkColor(StoryController.get().getBookmark().getColorValue(), false);
		mBeginningButton.setOnClickListener(this);

		mBookmarkName = (EditText)view.findViewById(R.id.bookmark_reset_field);
		UIHelper.applyEditTextStyle(mBookmarkName);
		mBookmarkName.setPadding(20, 10, 20, 10);

		mDialog.setTitle(null);
		mDialog.setContentView(view);
		mDialog.show();
		
		return mDialog;
	}

	@Override
	public void onClick(View v) {
		if (v == mCancelButton) {

			mDialog.dismiss();

		} else if (v == mBeginningButton) {

			// If position 0 lies in the current bookmark's scene, pretendLoading is shown first;
			// either way the story jumps to position 0 and the dialog closes.
			if (StoryController.get().getBookmark().getScene().containsPosition(0)) {
				PhallainaActivity.get().pretendLoading();
			}

			StoryController.get().jumpToStoryPosition(0, true);
			mDialog.dismiss();

		} else if (v == mConfirmButton) {
			String name = mBookmarkName.getText().toString();

			// An empty name does nothing and leaves the dialog open. Otherwise a new bookmark is
			// created, named, and set as the player's bookmark before the dialog closes.
			if (!name.isEmpty()) {
				Bookmark newBK = BookmarkRepository.get().createBookmark();
				newBK.setName(name);

				StoryController.get().setBookmark(newBK,false);

				mDialog.dismiss();
			}
		}
	}
	
}
