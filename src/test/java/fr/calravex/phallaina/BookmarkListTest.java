/*
 * Drives the bookmark strip of the splash and pause menus through its views in Robolectric tests.
 * Each test launches the app and finds the BookmarkListFragment nested in a controls fragment with
 * list. It opens the strip with open and looks up cards by the text on their name button with
 * card. Assertions cover card counts, dialogs started from card buttons, card alpha, and whether
 * the list reports itself closed after a bookmark is picked or the switch is pressed again.
 */
package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import fr.calravex.phallaina.core.BookmarkRepository;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.fragments.BookmarkListFragment;
import fr.calravex.phallaina.models.Bookmark;

import org.junit.Test;

public class BookmarkListTest extends AppTestCase {

    @Test
    public void toggleShowsACardPerBookmarkAndTappingOneSwitchesToIt() throws Exception {
        Start.launch();
        Start.frames(20);
        // The item count of three comes from the bookmark made at launch, Reef, and the first
        // item, which holds the new-bookmark button clicked below.
        Bookmark other = BookmarkRepository.get().createBookmark();
        other.setName("Reef");
        other.setStoryPosition(80);
        BookmarkListFragment list = list(R.id.controls_splash, R.id.bookmark_list);
        RecyclerView recycler = open(list);
        assertFalse(list.isClosed());
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals(3, recycler.getChildCount());

        recycler.getChildAt(0).findViewById(R.id.card_bookmark_button_new).performClick();
        Start.frames(1);
        assertNotNull(dialog("bookmarks_create"));
        View card = card(recycler, "Reef");
        card.findViewById(R.id.card_bookmark_button_name).performClick();
        Start.frames(1);
        assertNotNull(dialog("bookmarks_edit"));

        View bookmarkView = card.findViewById(R.id.card_bookmark_view);
        // A down and an up at the same spot, 10 ms apart, are fed straight to the card's
        // onTouchEvent, so the card gets a tap and not a performClick.
        bookmarkView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bookmarkView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Start.frames(15);
        // Picking Reef, saved at story position 80, makes it the controller's bookmark, loads the
        // scene holding 80, and closes the strip.
        assertSame(other, StoryController.get().getBookmark());
        assertTrue(Start.player().scenePath.endsWith("scenes/reef"));
        assertTrue(list.isClosed());
    }

    @Test
    public void pauseMenuStripDimsOtherCardsAddsNewOnesAndClosesAgain() throws Exception {
        Start.launch();
        Start.frames(20);
        click(R.id.buttonResume);
        Start.frames(5);
        tap();
        Start.frames(5);
        BookmarkListFragment list = list(R.id.controls_full, R.id.bookmark_list_full);
        RecyclerView recycler = open(list);
        // The bookmark is created while the strip is already open, and the two frames let it
        // appear as a third child.
        BookmarkRepository.get().createBookmark().setName("Other");
        Start.frames(2);
        assertEquals(3, recycler.getChildCount());
        // Only the current bookmark is fully opaque, and the card added afterwards is drawn at
        // half alpha.
        assertEquals(1f, card(recycler, "Bookmark 1").findViewById(R.id.card_bookmark_view).getAlpha(), 0);
        assertEquals(0.5f, card(recycler, "Other").findViewById(R.id.card_bookmark_view).getAlpha(), 0);

        // Pressing the switch while open closes the strip, and once the closing frames have run
        // the recycler is no longer shown.
        list.getView().findViewById(R.id.bookmarks_switch).performClick();
        Start.frames(15);
        assertTrue(list.isClosed());
        assertFalse(recycler.isShown());
    }

    @Test
    public void theStripShowsWheneverItIsOpenedAgain() throws Exception {
        Start.launch();
        Start.frames(20);
        BookmarkListFragment list = list(R.id.controls_splash, R.id.bookmark_list);
        RecyclerView recycler = open(list);
        View toggle = list.getView().findViewById(R.id.bookmarks_switch);
        // The strip is already open, so these two clicks close it and open it again before any
        // frame runs. It must end open and visible.
        toggle.performClick();
        toggle.performClick();
        Start.frames(15);
        assertFalse(list.isClosed());
        assertEquals(View.VISIBLE, recycler.getVisibility());

        // A close with true as the second argument, followed by frames, then a reopen with false
        // must make the recycler visible at once, with no frames in between.
        list.setIsClosed(true, true);
        Start.frames(15);
        list.setIsClosed(false, false);
        assertEquals(View.VISIBLE, recycler.getVisibility());
    }

    /**
     * Finds the controls fragment by its container id in the activity's support manager, then the
     * list by its id in that fragment's child manager. The cast fails if the id holds another
     * fragment type.
     */
    static BookmarkListFragment list(int controls, int id) {
        Fragment parent = PhallainaActivity.get().getSupportFragmentManager().findFragmentById(controls);
        return (BookmarkListFragment) parent.getChildFragmentManager().findFragmentById(id);
    }

    /**
     * Clicks the switch, waits 15 frames, and returns the recycler from the list's view. Callers
     * use it on a strip that starts closed, so the click opens it.
     */
    static RecyclerView open(BookmarkListFragment list) throws Exception {
        list.getView().findViewById(R.id.bookmarks_switch).performClick();
        Start.frames(15);
        RecyclerView recycler = (RecyclerView) list.getView().findViewById(R.id.bookmarks_recycler_view);
        return recycler;
    }

    /**
     * Scans only the attached child views and matches the name button text exactly. It returns
     * null when no card matches.
     */
    static View card(RecyclerView recycler, String name) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View card = recycler.getChildAt(i);
            if (name.equals(((Button) card.findViewById(R.id.card_bookmark_button_name)).getText().toString())) {
                return card;
            }
        }
        return null;
    }
}
