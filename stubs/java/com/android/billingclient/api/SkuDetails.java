// Stand-in for the Google Play Billing library 1.x (not served by any registry): only the members
// this app calls; a small local store that answers unpaid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        JSONObject json = new JSONObject(jsonSkuDetails);
        sku = json.optString("productId");
        price = json.optString("price");
        priceAmountMicros = json.optLong("price_amount_micros");
        priceCurrencyCode = json.optString("price_currency_code");
    }

    public String getSku()
    {
        return sku;
    }

    public String getPrice()
    {
        return price;
    }

    public long getPriceAmountMicros()
    {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode()
    {
        return priceCurrencyCode;
    }
}
