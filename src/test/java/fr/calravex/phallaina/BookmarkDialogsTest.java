package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.GridLayout;

import fr.calravex.phallaina.core.BookmarkRepository;
import fr.calravex.phallaina.core.StoryController;
import fr.calravex.phallaina.fragments.BookmarkEditFragment;
import fr.calravex.phallaina.models.Bookmark;
import fr.calravex.phallaina.utils.UIHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the bookmark dialogs end to end. Each test launches through Start, reaches a dialog,
 * types with fill, presses a button with press, and checks the repository, the current bookmark
 * and the shadow player. fill and press idle the main looper so fragment transactions and posted
 * work settle between steps. launchAt moves the current bookmark to a story position before a test
 * begins.
 */
public class BookmarkDialogsTest extends AppTestCase {

    @Test
    public void createdBookmarkBecomesCurrent() throws Exception {
        Start.launch();
        Start.frames(20);
        Bookmark first = StoryController.get().getBookmark();
        PhallainaActivity.get().presentBookmarkCreationModal();
        // The comma and the exclamation mark are expected to be dropped from the name. Two
        // bookmarks means the first one is kept beside the new one.
        Dialog dialog = fill("bookmarks_create", R.id.bookmark_create_field, "Night 2, at sea!");
        press(dialog, R.id.bkCreateConfirm);
        assertFalse(dialog.isShowing());
        Bookmark created = StoryController.get().getBookmark();
        assertNotSame(first, created);
        assertEquals("Night 2 at sea", created.getName());
        assertEquals(2, BookmarkRepository.get().getBookmarks().size());
    }

    @Test
    public void editRenamesRecoloursAndDeletesAfterConfirmation() throws Exception {
        Start.launch();
        Start.frames(20);
        // Dated 1000 so this bookmark is older than the two created next. After the edited one is
        // deleted, the current bookmark is expected to fall on recent, not on this one.
        StoryController.get().getBookmark().setLastUpdate(1000);
        Bookmark recent = BookmarkRepository.get().createBookmark();
        Bookmark edited = BookmarkRepository.get().createBookmark();
        StoryController.get().setBookmark(edited, false);
        PhallainaActivity.get().presentBookmarkFormModal(edited);
        Dialog dialog = fill("bookmarks_edit", R.id.bookmark_edit_field, "Cove");
        GridLayout colours = (GridLayout) dialog.findViewById(R.id.bookmark_edit_colorgrid);
        // The fourth swatch picks colour index 3. Every swatch is also checked to be painted with
        // UIHelper's colour for its index.
        colours.getChildAt(3).performClick();
        for (int i = 0; i < colours.getChildCount(); i++) {
            GradientDrawable colour = (GradientDrawable) colours.getChildAt(i).getBackground();
            assertEquals(UIHelper.colorValueForIndex(i), colour.getColor().getDefaultColor());
        }
        press(dialog, R.id.bkEditConfirm);
        assertFalse(dialog.isShowing());
        assertEquals("Cove", edited.getName());
        assertEquals(3, edited.getColorIndex());

        PhallainaActivity.get().presentBookmarkFormModal(edited);
        press(fill("bookmarks_edit", R.id.bookmark_edit_field, "Cove"), R.id.bkEditDelete);
        // The delete button alone removes nothing. The bookmark is gone only after the
        // confirmation alert's positive button is pressed.
        assertTrue(BookmarkRepository.get().containsBookmark(edited));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.frames(2);
        assertFalse(BookmarkRepository.get().containsBookmark(edited));
        assertSame(recent, StoryController.get().getBookmark());
    }

    @Test
    public void editDialogMadeAgainByTheSystemStillRenamesItsBookmark() throws Exception {
        Bookmark current = launchAt(40);
        PhallainaActivity.get().presentBookmarkFormModal(current);
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = PhallainaActivity.get().getSupportFragmentManager();
        Bundle arguments = fragments.findFragmentByTag("bookmarks_edit").getArguments();
        // as after a rotation: built from its class name and arguments
        ((DialogFragment) Fragment.instantiate(PhallainaActivity.get(), BookmarkEditFragment.class.getName(), arguments)).show(fragments, "again");
        // The copy shown under again is built from the arguments alone, yet it must rename the
        // very Bookmark object the first dialog was opened for.
        press(fill("again", R.id.bookmark_edit_field, "Cove"), R.id.bkEditConfirm);
        assertEquals("Cove", current.getName());
    }

    @Test
    public void resetCreatesABookmarkAtTheStartAndKeepsTheOldOne() throws Exception {
        Bookmark old = launchAt(40);
        // On the start screen, reset asks for a name. Confirming creates a bookmark at position 0,
        // leaves the old one at 40 and puts the player on scenes/shore.
        openReset(R.id.buttonResetPlaying);
        press(fill("bookmark_reset", R.id.bookmark_reset_field, "Again"), R.id.bkResetConfirm);
        Start.frames(10);
        Bookmark created = StoryController.get().getBookmark();
        assertEquals("Again", created.getName());
        assertEquals(0, created.getStoryPosition(), 0);
        assertEquals(40, old.getStoryPosition(), 0);
        assertTrue(Start.player().scenePath.endsWith("scenes/shore"));
    }

    @Test
    public void resetGoesToStartAndReads() throws Exception {
        Bookmark bookmark = launchAt(40);
        // Resume, then a tap, takes the screen from the start screen to the pause menu, whose own
        // reset button is used.
        click(R.id.buttonResume);
        Start.frames(5);
        tap();
        Start.frames(5);
        openReset(R.id.buttonResetPlayingFull);
        // Going back to the beginning keeps the same bookmark and moves it to within 1 of position
        // 0, with the player reading.
        press(dialog("bookmark_reset"), R.id.bkResetBeginning);
        Start.frames(10);
        assertSame(bookmark, StoryController.get().getBookmark());
        assertEquals(0, bookmark.getStoryPosition(), 1);
        assertTrue(Start.player().scenePath.endsWith("scenes/shore"));
        assertTrue(Start.player().playing);
        assertTrue(Start.describe().startsWith("screen: reading\n"));
    }

    @Test
    public void emptyNameKeepsEachDialogOpenAndChangesNothing() throws Exception {
        Bookmark current = launchAt(40);
        PhallainaActivity.get().presentBookmarkCreationModal();
        // All three dialogs end up open at once. An empty name must leave each one showing and the
        // single default bookmark untouched.
        press(fill("bookmarks_create", R.id.bookmark_create_field, ""), R.id.bkCreateConfirm);
        PhallainaActivity.get().presentBookmarkFormModal(current);
        press(fill("bookmarks_edit", R.id.bookmark_edit_field, ""), R.id.bkEditConfirm);
        click(R.id.buttonResetPlaying);
        press(fill("bookmark_reset", R.id.bookmark_reset_field, ""), R.id.bkResetConfirm);
        for (String tag : new String[] {"bookmarks_create", "bookmarks_edit", "bookmark_reset"}) {
            assertTrue(tag, dialog(tag).isShowing());
        }
        assertEquals("Bookmark 1", current.getName());
        assertEquals(1, BookmarkRepository.get().getBookmarks().size());
        assertSame(current, StoryController.get().getBookmark());
    }

    /**
     * Settles 20 frames, jumps the current bookmark to the position and lets 10 more frames pass
     * before returning it.
     */
    private static Bookmark launchAt(float position) throws Exception {
        Start.launch();
        Start.frames(20);
        StoryController.get().jumpToStoryPosition(position, false);
        Start.frames(10);
        return StoryController.get().getBookmark();
    }

    private static void openReset(int button) {
        // performClick fires on hidden views too, so the button is first asserted to be on screen.
        assertTrue(PhallainaActivity.get().findViewById(button).isShown());
        click(button);
    }

    private static Dialog fill(String tag, int field, String text) {
        // DialogFragment.show commits a transaction. Idling first lets it run, so the dialog
        // exists to be found.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = dialog(tag);
        ((EditText) dialog.findViewById(field)).setText(text);
        return dialog;
    }

    private static void press(Dialog dialog, int button) {
        // Idles after the click so work posted to the main looper, such as a dismissal, has run
        // before the test checks.
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
