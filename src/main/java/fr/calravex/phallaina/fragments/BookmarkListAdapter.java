package fr.calravex.phallaina.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.core.BookmarkRepository;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.models.Bookmark;
import fr.calravex.phallaina.utils.UIHelper;
import fr.calravex.phallaina.views.BookmarkView;

/**
 * Manager for a RecyclerView.
 * This will dynamically manage the cell display (using the bookmark_card xml layout)
 * and create the appropriate BookmarkCardHolder views.
 */
public class BookmarkListAdapter extends RecyclerView.Adapter<BookmarkListAdapter.BookmarkCardHolder> {
    /**
     * The stored context is never read; views are inflated from the parent's context.
     */
    private Context mContext;

    public BookmarkListAdapter(Context context){
        this.mContext = context;
    }

    /**
     * CardHolder nested class for views.
     * Click handling is also done here, so no interface for this class.
     */
    public class BookmarkCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected BookmarkView bookmarkView;
        protected Button nameButton;
        protected Button defaultButton;
        private Bookmark mBookmark;

        public BookmarkCardHolder(View view){
            super(view);

            this.bookmarkView = (BookmarkView) view.findViewById(R.id.card_bookmark_view);
            this.nameButton = (Button) view.findViewById(R.id.card_bookmark_button_name);
            this.nameButton.setOnClickListener(this);
            this.nameButton.setTypeface(UIHelper.getPhallainaType());
            this.nameButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            this.nameButton.setTextColor(Color.LTGRAY);

            this.defaultButton = (Button) view.findViewById(R.id.card_bookmark_button_new);
            this.defaultButton.setOnClickListener(this);
        }

        /**
         * The parent Adapter will use this method to inject the model data into the
         * views, using the updateViews method.
         * @param bk Bookmark instance to bind to the model
         */
        public void setBookmark(Bookmark bk) {
            this.mBookmark = bk;
            this.updateViews();
        }

        /**
         * A null bookmark marks the leading "new bookmark" card; each branch resets every view it
         * touches because holders are recycled between both modes.
         */
        private void updateViews() {
            if (mBookmark == null) {
                // In this case we are in default mode
                this.bookmarkView.setVisibility(View.GONE);
                this.nameButton.setText(R.string.bookmark_new);
                this.nameButton.setCompoundDrawables(null, null, null, null);
                this.defaultButton.setVisibility(View.VISIBLE);
            } else {
                // Standard mode
                this.bookmarkView.showProgression = true;
                // Image changes are not animated so recycled cards do not animate when rebound.
                this.bookmarkView.shouldAnimateImageChange = false;

                this.bookmarkView.setVisibility(View.VISIBLE);

                this.bookmarkView.setBookmark(mBookmark);
                this.nameButton.setText(mBookmark.getName());
                PhallainaActivity main = PhallainaActivity.get();
                Drawable smallLogo = main.getResources().getDrawable(R.drawable.button_edit);
                if (smallLogo != null) {
                    // Bounds are required for setCompoundDrawables to draw the icon; 18 by 9 dp
                    // keeps its wide shape.
                    smallLogo.setBounds(0, 0, UIHelper.dpToPx(18), UIHelper.dpToPx(9));
                    this.nameButton.setCompoundDrawables(smallLogo, null, null, null);
                }
                this.defaultButton.setVisibility(View.GONE);
            }
        }

        /**
         * Event management : in default mode, clicking opens a popup to create a new bookmark.
         * Otherwise, clicking on the name opens a popup to edit the selected bookmark.
         */
        @Override
        public void onClick(View v){
            // Any click on a card without a bookmark counts as creation, whichever view was hit.
            if (v == this.defaultButton || this.mBookmark == null) {
                // We are in default mode : open a window for the creation of a new bookmark
                PhallainaActivity.get().presentBookmarkCreationModal();
            } else {
                if (v == this.nameButton)
                    // Open a Bookmark edit window
                    PhallainaActivity.get().presentBookmarkFormModal(mBookmark);
            }
        }
    }

    @Override
    public BookmarkCardHolder onCreateViewHolder(ViewGroup viewGroup, int i){
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.bookmark_card, null);
        BookmarkCardHolder viewHolder = new BookmarkCardHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BookmarkCardHolder customViewHolder, int i) {
        // The 0 index is reserved for default mode.
        if (i == 0) {
            customViewHolder.setBookmark(null);
        } else {
            // Adapter positions are shifted by one because position 0 is the creation card, e.g.
            // position 3 shows repository bookmark 2.
            Bookmark bk = BookmarkRepository.get().getBookmarks().get(i - 1);
            customViewHolder.setBookmark(bk);

            // Update appearance (highlight on selected bookmark)
            Bookmark activeBookmark = StoryController.get().getBookmark();
            // When no bookmark is active, the first user bookmark (index 1) stays highlighted.
            if ((bk != activeBookmark) && ((activeBookmark != null) || (i != 1)))
                customViewHolder.bookmarkView.setAlpha(0.5f);
            else
                customViewHolder.bookmarkView.setAlpha(1.0f);
        }
    }

    @Override
    public int getItemCount() {
        // The first view is a button for new bookmark, that's why we add 1
        return (BookmarkRepository.get().getBookmarks().size() + 1);
    }
}
