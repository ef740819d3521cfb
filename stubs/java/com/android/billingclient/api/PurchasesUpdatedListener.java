// Stand-in for the Google Play Billing library 1.x (not served by any registry): only the members
// this app calls; a small local store that answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
