/*
 * Checks what the start screen shows depending on saved bookmarks, screen size and billing. With
 * no bookmarks file the main button reads START. With a saved bookmark it reads RESUME and a reset
 * button appears. A large-screen qualifier shows the headphones note. Billing is expected to
 * report the full story as owned, so no purchase button or paywall appears.
 */
package fr.calravex.phallaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;

import fr.calravex.phallaina.core.PurchaseController;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class StartScreenTest extends AppTestCase {

    @Test
    public void startButtonIsRevealedOnceTheFirstSceneLoads() throws Exception {
        PhallainaActivity activity = Start.launch();
        Start.frames(20);

        Button start = (Button) activity.findViewById(R.id.buttonResume);
        // Once the first scene is loaded, the button is shown fully opaque. Reset stays hidden
        // because no bookmark had been saved.
        assertTrue(start.isShown());
        assertEquals("START", start.getText().toString());
        assertEquals(1f, start.getAlpha(), 0.01f);
        assertTrue(Start.player().scenePath.endsWith("scenes/shore"));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonResetPlaying).getVisibility());
    }

    @Test
    public void aSavedBookmarkOffersResumeAndResetWithNoHeadphonesNoteOnAPhone() throws Exception {
        // A bookmark saved at position 80 is written before launch so the start screen finds it.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("phallaina_bookmarks.json", 0)) {
            out.write("[{\"name\":\"Mine\",\"uuid\":\"u1\",\"colorid\":2,\"position\":80,\"progression\":0.44,\"lastupdate\":1}]".getBytes());
        }
        PhallainaActivity activity = Start.launch();
        Start.frames(20);

        assertEquals("RESUME", ((Button) activity.findViewById(R.id.buttonResume)).getText().toString());
        assertTrue(activity.findViewById(R.id.buttonResetPlaying).isShown());
        // On the default phone-sized configuration the headphones note stays gone.
        assertEquals(View.GONE, activity.findViewById(R.id.headphones_view).getVisibility());
    }

    @Test
    @Config(qualifiers = "+large")
    public void aTabletShowsTheHeadphonesNoteAndNoPurchaseButtonForTheOwnedStory() throws Exception {
        PhallainaActivity activity = Start.launch();
        Start.frames(20);

        assertTrue(activity.findViewById(R.id.headphones_view).isShown());
        assertNull(activity.findViewById(R.id.buttonSplashPurchase));
    }

    @Test
    @Config(qualifiers = "+large")
    public void theJoinedBillingLeavesTheFullStoryOwnedWithNoPaywall() throws Exception {
        PhallainaActivity activity = Start.launch();

        assertEquals(BillingClient.BillingResponse.OK, activity.getBillingManager().getBillingClientResponseCode());
        assertTrue(PurchaseController.get().hasFullStoryAccess());
        assertNull(activity.findViewById(R.id.buttonPurchaseFull));
        // Asking to buy position 120 must show no paywall, since the full story is already owned.
        PurchaseController.get().purchaseStoryPosition(120, true, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog("paywall"));
    }
}
