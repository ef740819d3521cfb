/*
 * Tests the language buttons, the credits dialog and the sharing dialog reached from the start
 * screen. A language choice is stored in UserSettings at once but reaches the player only on the
 * next frame. The credits and sharing pages are inspected through Robolectric WebView shadows.
 */
package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import fr.calravex.phallaina.core.UserSettings;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class MenuBarTest extends AppTestCase {

    @Test
    public void frenchIsStoredAndReachesTheRendererOnTheNextFrame() throws Exception {
        PhallainaActivity activity = Start.launch();
        Start.frames(20);
        click(R.id.locale_button_fr);
        assertEquals("fr", UserSettings.getLocale());
        // The player keeps English until a frame runs. Then French arrives, and the loader stays
        // visible until enough frames have passed.
        assertEquals("en", Start.player().locale);
        Start.frames(1);
        assertEquals("fr", Start.player().locale);
        assertTrue(activity.findViewById(R.id.loader).isShown());
        Start.frames(64);
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void creditsShowThePageOfTheChosenLanguage() throws Exception {
        Start.launch();
        click(R.id.locale_button_fr);
        click(R.id.info);
        Dialog credits = dialog("infos");
        assertTrue(credits(credits).contains("Une histoire"));
        credits.findViewById(R.id.sharing_webview_close).performClick();
        assertFalse(credits.isShowing());
    }

    @Test
    @Config(qualifiers = "de-w360dp-h640dp-xhdpi")
    public void anUnsupportedDeviceLanguageFallsBackToEnglish() throws Exception {
        Start.launch();
        click(R.id.info);
        assertTrue(credits(dialog("infos")).contains("A scrolling story"));
    }

    @Test
    public void sharingPageIsAskedInTheChosenLanguage() throws Exception {
        Start.launch();
        click(R.id.locale_button_fr);
        click(R.id.share_button);
        Dialog sharing = dialog("share");
        WebView page = sharing.findViewById(R.id.webview);
        // The sharing page URL ends with the chosen language as its query parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("lang=fr"));
        sharing.findViewById(R.id.webview_close).performClick();
        assertFalse(sharing.isShowing());
    }

    /**
     * Returns the HTML last passed to loadDataWithBaseURL on the credits WebView, so tests can
     * search its text.
     */
    private static String credits(Dialog dialog) {
        WebView page = dialog.findViewById(R.id.sharing_webview);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }
}
