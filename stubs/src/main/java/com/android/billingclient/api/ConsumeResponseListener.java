/* Stand-in, not the real Play Billing library: receives the result of a consume call. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
