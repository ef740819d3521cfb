// Stand-in for the Google Play Billing library 1.x (not served by any registry): only the members
// this app calls; a small local store that answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams
{
    private String sku;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public String getSku()
    {
        return sku;
    }

    public static class Builder
    {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku)
        {
            params.sku = sku;
            return this;
        }

        /**
         * Type is dropped here; the library keeps it.
         */
        public Builder setType(String type)
        {
            // The store holds in-app products only.
            return this;
        }

        public BillingFlowParams build()
        {
            return params;
        }
    }
}
