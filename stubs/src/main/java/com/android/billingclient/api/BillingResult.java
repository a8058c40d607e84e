/*
 * Stand-in, not the real Play Billing library: the result of a billing call.
 * Response codes: 0 OK, 1 user cancelled, 5 developer error, 7 item already owned, 8 item not owned.
 */
package com.android.billingclient.api;

/**
 * Lacks the real class's getDebugMessage and builder.
 */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage == null ? "" : debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{code=" + responseCode + ", message=" + debugMessage + "}";
    }
}
