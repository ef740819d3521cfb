// Stand-in for the Google Play Billing library 1.x (not served by any registry): only the members
// this app calls; a small local store that answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
    public @interface SkuType
    {
        String INAPP = "inapp";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse
    {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    // The store outlives one client, like the real store; only tests fill it.
    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener)
    {
        // Reports OK at once on the calling thread, whereas the Play Billing library connects to
        // the Play Store and calls back later.
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        List<SkuDetails> found = new ArrayList<>();
        List<String> skus = params.getSkusList();
        for (SkuDetails product : products) {
            if (skus != null && skus.contains(product.getSku())) {
                found.add(product);
            }
        }
        listener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    /**
     * No purchase screen appears here: an unowned SKU gets USER_CANCELED, sent to the listener at
     * once, where the library opens the Play purchase flow.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        for (Purchase purchase : purchases) {
            if (purchase.getSku() != null && purchase.getSku().equals(params.getSku())) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        // Nothing is ever bought: the flow ends as if the user cancelled it.
        if (listener != null) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        }
        return BillingResponse.USER_CANCELED;
    }

    public static void addProduct(SkuDetails product)
    {
        products.add(product);
    }

    public static void addPurchase(Purchase purchase)
    {
        purchases.add(purchase);
    }

    public static void clearStore()
    {
        products.clear();
        purchases.clear();
    }
}
