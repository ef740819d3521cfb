/*
 * Wraps the Play billing client for one activity. The constructor builds the client with itself as
 * purchase listener and starts connecting. Once the connection answers OK, it tells the
 * BillingUpdatesListener that setup finished. It then replays the owned in-app purchases through
 * onPurchasesUpdated, the same path that purchases made with initiatePurchaseFlow take. SKU
 * details queries answer to the listener passed in, not to the updates listener. Failed setup and
 * failed updates are only logged.
 */
package fr.calravex.phallaina.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Holds the billing client: it connects on creation, then hands the owned purchases and every
 * purchase update to its listener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, @BillingResponse int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    /** Stays -1 until the connection answers. */
    private int mBillingClientResponseCode = -1;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();

        // Asynchronous: the constructor returns before this callback sets the response code.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingResponse int billingResponseCode) {
                mBillingClientResponseCode = billingResponseCode;
                if (billingResponseCode == BillingResponse.OK) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                } else {
                    Log.w("phallaina", "Billing setup failed: " + billingResponseCode);
                }
            }
        });
    }

    /**
     * -1 means the connection has not answered yet; otherwise this is the setup code, even a
     * failing one.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    private void queryPurchases() {
        // The library's cached query for in-app items. It is fed through onPurchasesUpdated so
        // owned and new purchases reach the listener alike.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
    }

    @Override
    public void onPurchasesUpdated(@BillingResponse int resultCode, List<Purchase> purchases) {
        // A cancelled flow, an error code or a null list never reaches the listener, so it hears
        // only of successful updates.
        if (resultCode == BillingResponse.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            Log.w("phallaina", "Purchases update ended with code " + resultCode);
        }
    }
}
