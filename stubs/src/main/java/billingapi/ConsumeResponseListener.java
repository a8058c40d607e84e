/* Stand-in, not the real Play Billing library: receives the result of a consume call. */
package billingapi;

import com.android.billingclient.api.BillingResult;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
