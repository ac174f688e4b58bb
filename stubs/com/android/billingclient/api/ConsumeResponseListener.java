// Stand-in for Play Billing 4's ConsumeResponseListener: the result and the consumed token.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
