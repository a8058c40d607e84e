/* Stand-in, not the real Play Billing library: receives the result of starting a billing connection. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
