/* Stand-in, not the real Play Billing library: parameters of a purchase flow (the product's SkuDetails). */
package com.android.billingclient.api;

public final class BillingFlowParams {

    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** New builder. */
    public static Builder a() {
        return new Builder();
    }

    SkuDetails skuDetails() {
        return skuDetails;
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        /** The product to buy. */
        public Builder b(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** Builds. */
        public BillingFlowParams a() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
