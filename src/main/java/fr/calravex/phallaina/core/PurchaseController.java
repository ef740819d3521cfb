/*
 * Singleton that tracks whether the player may read past the free scenes, and that drives the
 * in-app purchase of the one premium product. A paywall or a direct purchase request first records
 * the story position to return to. confirmPurchase then starts the billing flow through the
 * activity's BillingManager, which answers through the BillingUpdatesListener callbacks.
 * onPurchasesUpdated recomputes access, and handlePurchaseSuccess jumps StoryController to the
 * recorded position and closes the paywall. Product details are fetched once and cached, and a
 * PurchaseProductsUpdateEvent on the default EventBus lets the paywall refresh. hasRequestRunning
 * keeps a second purchase flow from starting until a callback, a cancellation or a resume clears
 * it.
 */
package fr.calravex.phallaina.core;

import android.app.AlertDialog;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.greenrobot.event.EventBus;

import fr.calravex.phallaina.PhallainaActivity;
import fr.calravex.phallaina.R;
import fr.calravex.phallaina.billing.BillingManager;
import fr.calravex.phallaina.events.PurchaseProductsUpdateEvent;
import fr.calravex.phallaina.events.PurchaseTransactionSuccessEvent;
import fr.calravex.phallaina.fragments.PurchaseControlFragment;
import fr.calravex.phallaina.models.Scene;
import fr.calravex.phallaina.models.Story;
import fr.calravex.phallaina.utils.PHAnalytics;
import fr.calravex.phallaina.utils.UIHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PurchaseController implements BillingManager.BillingUpdatesListener  {



    /**
     * Product id used for the details query and for the purchase flow, and matched against each
     * purchase in onPurchasesUpdated.
     */
    public static final String SKU_PREMIUM = "fr.calravex.phallaina.fullstory";


    /**
     * Exposed through isFreemiumApp; StoryController checks it before gating jumps and new
     * bookmarks.
     */
    private static final boolean kIsFreemiumApp = false;

    /**
     * StoryController compares the bookmark's scene index with this value to decide whether to add
     * end-of-scene padding.
     */
    public static final int kPhallainaFreeScenes = 2;


    /**
     * Created eagerly; after releaseInstance, getSync builds a new one on the next get call.
     */
    private static PurchaseController instance = new PurchaseController();
    private EventBus bus = EventBus.getDefault();




    /**
     * Set to true when the product price is zero or the details query returns no products; while
     * true, onPurchasesUpdated grants access without looking at the purchases.
     */
    private boolean productIsFree =true;


    private SkuDetails productInfos;
    /**
     * Takes the value productIsFree has when the instance is built, and is recomputed on every
     * purchases update.
     */
    private boolean hasFullStoryAccess = productIsFree;
    /**
     * Target position for resumeGame after a purchase; 0 is treated as unset and replaced by the
     * current bookmark position.
     */
    private float pendingStoryPosition = 0.0f;
    private boolean shouldResumePlayOnPurchase;

    /**
     * Non-null exactly while the paywall is shown; it also decides whether the activity loader is
     * used and whether a failed purchase resets the game.
     */
    private PurchaseControlFragment purchaseControlFragment = null;

    /**
     * Set when the billing flow starts, so confirmPurchase ignores repeated taps until a callback
     * or cancellation clears it.
     */
    private boolean hasRequestRunning = false;
    /**
     * Ensures a purchase is sent to analytics at most once per instance.
     */
    private boolean didLogPurchaseSuccess = false;


    public static PurchaseController get() {
        return getSync();
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Synchronized so two first calls after releaseInstance cannot each create an instance.
     */
    private static synchronized PurchaseController getSync()
    {
        if (instance == null)
        {
            instance = new PurchaseController();
        }

        return instance;
    }

    public static boolean isFreemiumApp()
    {
        return kIsFreemiumApp;
    }

    private PurchaseController()
    {


    }

    public String getProductFormattedPrice()
    {
        // Fallback label shown until product details have been fetched.
        return productInfos!=null? productInfos.getPrice() : "$0.00";
    }

    public boolean hasFullStoryAccess()
    {
        return hasFullStoryAccess;
    }

    /**
     * Without full access, only positions inside a scene with index 2 or lower are readable, and a
     * position with no scene is refused; for example, a scene with index 3 returns false. With
     * full access, every position returns true, even one with no scene.
     */
    public boolean hasStoryAccessForPosition(float storyPosition)
    {
        if (!hasFullStoryAccess)
        {
            Scene scene = Story.get().getSceneForPosition(storyPosition);


            if (scene == null)
                return false;

            if (scene.index > 2)
                return false;
        }

        return true;
    }


    public void purchaseWithPaywall(boolean shouldPresentPaywall) {
        if (hasFullStoryAccess)
            return;


        // Returns the reader to where they stand now once the purchase succeeds; clearing the
        // resume flag keeps the player paused after that jump.
        pendingStoryPosition = StoryController.get().getStoryPosition();

        shouldResumePlayOnPurchase = false;

        if (shouldPresentPaywall) {
            presentPaywall();
        } else {
            confirmPurchase();
        }
    }

    public void purchaseStoryPosition(float storyPosition, boolean resumeOnLoad,  boolean shouldPresentPaywall) {
        // A position that is already readable needs no purchase, so the pending state is left as
        // it is.
        if (hasStoryAccessForPosition(storyPosition)) return;

        pendingStoryPosition = storyPosition;
        shouldResumePlayOnPurchase = resumeOnLoad;

        if (shouldPresentPaywall) {
            presentPaywall();
        } else {
            confirmPurchase();
        }
    }


    private boolean isPayWallVisible() {
        return purchaseControlFragment != null;
    }

    /**
     * Opens the paywall only once; updateProducts then either reposts cached details or queries
     * them, so the new fragment receives a products event.
     */
    private void presentPaywall() {
        if (!isPayWallVisible()) {
            purchaseControlFragment = PhallainaActivity.get().presentPurchaseControlView();
            updateProducts();
        }
    }

    private void dismissPaywall() {
        if (purchaseControlFragment != null) {
            purchaseControlFragment.dismiss();
            purchaseControlFragment = null;
        }
    }

    private void showError(String alertMessage) {
        new AlertDialog.Builder(PhallainaActivity.get())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(alertMessage)
                .setMessage(null)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    /**
     * The activity loader is used only when no paywall is on screen.
     */
    private void showLoader() {
        if (!isPayWallVisible())
            PhallainaActivity.get().showLoader();
    }

    private void hideLoader() {
        if (!isPayWallVisible()) PhallainaActivity.get().hideLoader();
    }




    public SkuDetails getProductInfos() {
        return productInfos;
    }



    /**
     * Cached details are reposted at once. Otherwise the premium product is queried
     * asynchronously, and nothing happens when the activity has no billing manager yet.
     */
    public void updateProducts()
    {
        if (productInfos != null) {
            bus.post(new PurchaseProductsUpdateEvent());
        } else {
            BillingManager billingManager = PhallainaActivity.get().getBillingManager();

            if (billingManager != null) {
                billingManager.querySkuDetailsAsync(
                        BillingClient.SkuType.INAPP,
                        Arrays.asList(SKU_PREMIUM),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                if (responseCode != BillingClient.BillingResponse.OK) {
                                    Log.w("phallaina", "Unsuccessful query for type: " + "" + ". Error code: " + responseCode);
                                } else if (skuDetailsList != null
                                        && skuDetailsList.size() > 0) {
                                    // Caches the entry that matches the premium id; a price of
                                    // zero micros marks the product as free and opens the full
                                    // story.
                                    for (SkuDetails skuItem: skuDetailsList)
                                    {
                                        if (skuItem.getSku().equals(SKU_PREMIUM)) {
                                            productInfos = skuItem;

                                            if (productInfos.getPriceAmountMicros() == 0) {
                                                productIsFree = true;
                                                hasFullStoryAccess = true;
                                            }
                                        }

                                    }

                                    // The update event is posted only when the query returned at
                                    // least one entry.
                                    bus.post(new PurchaseProductsUpdateEvent());
                                } else if (responseCode == BillingClient.BillingResponse.OK
                                        && skuDetailsList != null && skuDetailsList.size() == 0) {
                                    productIsFree = true;
                                    hasFullStoryAccess = true;
                                }
                            }
                        });
            }
        }
    }


    /**
     * The loader is shown before billing availability is checked. When billing is unavailable only
     * the error dialog appears, and hasRequestRunning stays false so the user can try again.
     */
    public void confirmPurchase()
    {
        if (hasRequestRunning) return;

        PHAnalytics.hit("paywall_tap_purchase");

        showLoader();

        BillingManager billingManager = PhallainaActivity.get().getBillingManager();
        // The purchase flow is started only when the billing client finished setup with an OK
        // response.
        if (billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK)
        {
            hasRequestRunning = true;

            billingManager.initiatePurchaseFlow(SKU_PREMIUM,BillingClient.SkuType.INAPP);
        }
        else
        {
            showError(UIHelper.localize(R.string.inapp_view_billing_unavailable));
        }
    }



    /**
     * The resume flag is cleared before the reset, so the jump back to the last allowed position
     * leaves the player paused.
     */
    public void cancelRequest() {
        hideLoader();
        shouldResumePlayOnPurchase = false;
        resetGameToSafePosition();
        hasRequestRunning = false;
        dismissPaywall();
    }


    @Override
    public void onBillingClientSetupFinished() {
        updateProducts();

    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        hasFullStoryAccess = false;
        hasRequestRunning = false;

        if (productIsFree) {
            hasFullStoryAccess = true;
        } else {
            for (Purchase purchase : purchases) {
                switch (purchase.getSku()) {
                    case SKU_PREMIUM:
                        Log.d("phallaina", "You are Premium!");
                        hasFullStoryAccess = true;
                        // Runs on every callback that lists the premium product, so the game jumps
                        // to pendingStoryPosition and the paywall closes each time.
                        handlePurchaseSuccess();

                        Date now = new Date();
                        // Age of the purchase in whole minutes. A purchase made 3 minutes ago is
                        // tracked as a sale; one made 10 minutes ago only sets the purchased flag,
                        // so an older purchase reported again is not counted as new.
                        long minutes = (now.getTime() - purchase.getPurchaseTime()) / 1000 / 60;


                        if (!didLogPurchaseSuccess && minutes <=5) {
                            PHAnalytics.trackPurchase(SKU_PREMIUM);
                        }

                        PHAnalytics.setPurchasedApp(true);

                        didLogPurchaseSuccess = true;

                        break;

                }

            }
        }


    }

    @Override
    public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {

    }

    /**
     * hideLoader runs while the paywall is still open, so the activity loader is hidden only when
     * no paywall was shown; resumeGame then closes the paywall.
     */
    private void handlePurchaseSuccess() {
        hideLoader();

        resumeGame();

        bus.post(new PurchaseTransactionSuccessEvent());
    }

    private void handlePurchaseFail() {
        hideLoader();

        showError(UIHelper.localize(R.string.inapp_payment_failed));

        if (!isPayWallVisible()) {
            resetGameToSafePosition();
        }
    }


    /**
     * Asks StoryController to jump to the furthest free position, using the current resume flag,
     * and releases the request guard.
     */
    private void resetGameToSafePosition()
    {
        StoryController.get().setBookmarkToMaxReadablePositionAndJump(true,shouldResumePlayOnPurchase);

        hasRequestRunning = false;
    }


    private void resumeGame()
    {
        hasRequestRunning = false;

        // A pending position of exactly 0.0 counts as unset, so the jump goes to the current
        // bookmark position instead of the story start.
        if (pendingStoryPosition == 0.0F)
            pendingStoryPosition = StoryController.get().getStoryPosition();

        StoryController.get().jumpToStoryPosition(pendingStoryPosition, shouldResumePlayOnPurchase);

        dismissPaywall();
    }




}
