// Stand-in for Play Billing 4's SkuDetails: the product a purchase flow is launched for.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Here the string is taken as the product id; the library's constructor parses product JSON.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
