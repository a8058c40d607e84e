/* Stand-in, not the real Play Billing library: pending-purchase settings given to the client builder. */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    private final boolean oneTimeProductsEnabled;

    private PendingPurchasesParams(boolean oneTimeProductsEnabled) {
        this.oneTimeProductsEnabled = oneTimeProductsEnabled;
    }

    /** New builder. */
    public static Builder c() {
        return new Builder();
    }

    boolean oneTimeProductsEnabled() {
        return oneTimeProductsEnabled;
    }

    public static final class Builder {
        private boolean oneTimeProducts;

        private Builder() {
        }

        /** Enables pending purchases for one-time products. */
        public Builder b() {
            oneTimeProducts = true;
            return this;
        }

        /** Builds. */
        public PendingPurchasesParams a() {
            return new PendingPurchasesParams(oneTimeProducts);
        }
    }
}
