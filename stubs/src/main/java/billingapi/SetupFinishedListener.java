/* Stand-in, not the real Play Billing library: receives the result of starting a billing connection. */
package billingapi;

import com.android.billingclient.api.BillingResult;

public interface SetupFinishedListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
