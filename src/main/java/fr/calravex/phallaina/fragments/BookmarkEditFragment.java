/*
 * Edits one bookmark in a dialog: rename it, pick its color from a grid of buttons, or delete it
 * after a confirmation alert. newInstance binds the bookmark and also stores its uuid in the
 * arguments; when onCreateDialog finds no bound bookmark, it searches the repository for that
 * uuid. Views are built in onCreateDialog, but the name field and the color highlight are filled
 * only on the first global layout pass. The chosen color lives in selectedColorIndex until confirm
 * copies the name and color into the bookmark.
 */
package fr.calravex.phallaina.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.core.BookmarkRepository;
import fr.calravex.phallaina.models.Bookmark;
import fr.calravex.phallaina.utils.UIHelper;
import fr.calravex.phallaina.views.PHButton;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment provides a way to edit an existing bookmark
 * and apply the modification on the observers.
 */
public class BookmarkEditFragment extends DialogFragment implements View.OnClickListener {
    // Bookmark to bind to
    private Bookmark mBookmark;
    /**
     * Arguments key under which the bookmark's uuid is stored.
     */
    private static final String BOOKMARK_KEY = "bookmark_key";

    // Buttons etc
    private Dialog mDialog;
    private EditText mBookmarkName;
    private PHButton mConfirmButton;
    private PHButton mCancelButton;
    private PHButton mDeleteButton;
    private GridLayout mColorGrid;
    /**
     * Holds the color buttons in index order; each button's tag is its color index as a string.
     */
    private List<Button> colorButtons;
    /**
     * Becomes true after the first layout pass has filled the views, so later layout passes don't
     * overwrite what the user typed or selected.
     */
    private boolean didBootLayout;
    private View view;

    // Currently selected color index
    private int selectedColorIndex;

    /**
     * The bookmark's uuid is also kept in the arguments bundle, so a fragment recreated by the
     * system finds its bookmark again in onCreateDialog.
     */
    public static BookmarkEditFragment newInstance(Bookmark bk){
        BookmarkEditFragment fragment = new BookmarkEditFragment();

        // setBookmark also copies the bookmark's color index into selectedColorIndex.
        fragment.setBookmark(bk);
        Bundle args = new Bundle();
        args.putString(BOOKMARK_KEY, bk.getUuid());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null bookmark here means the fragment was built without newInstance's setBookmark
        // call, so the bookmark is looked up by the uuid in the arguments. The loop does not stop
        // at the first match, so with duplicate uuids the last match wins; with no match mBookmark
        // stays null and updateView fills nothing.
        if (mBookmark == null) {
            for (Bookmark bk : BookmarkRepository.get().getBookmarks()) {
                if (bk.getUuid().equals(getArguments().getString(BOOKMARK_KEY))) {
                    setBookmark(bk);
                }
            }
        }

        // The layout, text and buttons views
        mDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.fragment_bookmark_edit, null);

        // Set up text field
        mBookmarkName = (EditText) view.findViewById(R.id.bookmark_edit_field);
        UIHelper.applyEditTextStyle(mBookmarkName);
        mBookmarkName.setPadding(20, 10, 20, 10);

        mColorGrid = (GridLayout) view.findViewById(R.id.bookmark_edit_colorgrid);
        // Set up buttons
        mDeleteButton = (PHButton) view.findViewById(R.id.bkEditDelete);
        UIHelper.applyButtonStyle(mDeleteButton, R.string.delete);
        mDeleteButton.setHasBorder(true);
        mDeleteButton.setTextColor(UIHelper.colorForSystemButtons());
        mDeleteButton.setBorderColor(UIHelper.colorForSystemButtons());
        mDeleteButton.setOnClickListener(this);

        mCancelButton = (PHButton) view.findViewById(R.id.bkEditCancel);
        UIHelper.applyButtonStyle(mCancelButton, R.string.cancel);
        mCancelButton.setIsNegativeAction(true);
        mCancelButton.setOnClickListener(this);

        mConfirmButton = (PHButton) view.findViewById(R.id.bkEditConfirm);
        UIHelper.applyButtonStyle(mConfirmButton, R.string.ok);
        mConfirmButton.setHasBorder(true);
        mConfirmButton.setOnClickListener(this);

        // Needs mColorGrid to be found first, because the buttons are added straight into the
        // grid.
        this.initColorButtons();

        // The flag is reset before the listener is registered; the listener stays attached, but
        // updateView runs only on its first call.
        didBootLayout = false;
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!didBootLayout) {
                    updateView();
                    didBootLayout = true;
                }
            }
        });

        // Nullify the title and apply layout
        mDialog.setTitle(null);
        mDialog.setContentView(view);
        mDialog.show();

        return mDialog;
    }

    // Binding a bookmark object to view
    public void setBookmark(Bookmark bk) {
        mBookmark = bk;
        // The color index is copied so that picks in the grid change only this field, leaving the
        // bookmark untouched until confirm.
        selectedColorIndex = bk.getColorIndex();
    }

    /**
     * Fills the name field and the color buttons from the bookmark,
     * as these operations MUST NOT be performed before the view is loaded
     * through onCreateDialog.
     */
    private void updateView() {
        // Does nothing if no bookmark was found or the views are not built yet.
        if (mBookmark != null && mBookmarkName != null) {
            mBookmarkName.setText(mBookmark.getName());
            this.updateColorButtons();
        }
    }

    /**
     * In addition with the updateColorButtons method, this one adds all the
     * color selection buttons to the GridLayout.
     */
    private void initColorButtons() {
        colorButtons = new ArrayList<Button>();

        // Each color button is a 25dp square with a 15dp margin on all four sides.
        final int btSize = UIHelper.dpToPx(25);
        final int btMargin = UIHelper.dpToPx(15);

        // One button per color index: with a count of 3, the buttons get the tags "0", "1" and
        // "2".
        for (int cc = 0; cc < UIHelper.colorIndexCount(); cc++) {
            Button bt = new Button(PhallainaActivity.get());
            bt.setWidth(btSize);
            bt.setHeight(btSize);
            bt.setTag(Integer.toString(cc));

            // Events
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is parsed back into the color index; the click only selects and
                    // repaints, and the bookmark is unchanged until confirm.
                    selectedColorIndex = Integer.parseInt(v.getTag().toString());
                    updateColorButtons();
                }
            });

            // Layout (using a GridLayout here)
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.leftMargin = btMargin;
            layoutParams.rightMargin = btMargin;
            layoutParams.topMargin = btMargin;
            layoutParams.bottomMargin = btMargin;
            bt.setLayoutParams(layoutParams);

            // Adding to the various container objects
            colorButtons.add(bt);
            mColorGrid.addView(bt);
        }
    }

    private void updateColorButtons() {
        for (Button btn : colorButtons) {
            // Each button is repainted, with checked true only for the button whose tag equals
            // selectedColorIndex, so exactly one appears selected.
            int tag = Integer.parseInt(btn.getTag().toString());
            boolean checked = (tag == selectedColorIndex);

            // View.setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                btn.setBackgroundDrawable(UIHelper.colorButtonDrawable(UIHelper.colorValueForIndex(tag), checked));
            } else {
                btn.setBackground(UIHelper.colorButtonDrawable(UIHelper.colorValueForIndex(tag), checked));
            }
        }
    }

    /**
     * Alert popup for deletion confirmation.
     */
    private void confirmDelete() {
        if (mBookmark != null) {
            Resources res = PhallainaActivity.get().getResources();
            // The bookmark's name is inserted into the confirmation string, which is shown as the
            // alert's title while the message is left empty.
            String alertMessage = String.format(res.getString(R.string.bookmark_delete_confirm), mBookmark.getName());
            AlertDialog dialog = new AlertDialog.Builder(PhallainaActivity.get())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(alertMessage)
                    .setMessage(null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removal happens only on the positive button; it then also closes the
                            // edit dialog, while the negative button only closes the alert.
                            BookmarkRepository.get().removeBookmark(mBookmark);
                            mDialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        // The name is read for every click, but only confirm requires it to be non-empty;
        // confirming with an empty field does nothing and leaves the dialog open.
        String name = mBookmarkName.getText().toString();
        if (v == mConfirmButton && !name.isEmpty()) {
            // Edit a bookmark and dismiss
            mBookmark.setName(name);
            // Both values are written directly onto the bound bookmark object.
            mBookmark.setColorIndex(selectedColorIndex);

            mDialog.dismiss();
        } else if (v == mDeleteButton) {
            // Delete and dismiss
            this.confirmDelete();
        } else if (v == mCancelButton) {
            // Simply dismiss
            mDialog.dismiss();
        }
    }
}
