// Stand-in for the Google Play Billing library 1.x (not served by any registry): only the members
// this app calls; a small local store that answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
    private List<String> skusList;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public List<String> getSkusList()
    {
        return skusList;
    }

    public static class Builder
    {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList)
        {
            params.skusList = skusList;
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

        public SkuDetailsParams build()
        {
            return params;
        }
    }
}
