/* Stand-in, not the real Play Billing library: parameters of a store-details query (product ids and type). */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SkuDetailsParams {

    private final List<String> skus;
    private final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> skus() {
        return skus;
    }

    String type() {
        return type;
    }

    public static final class Builder {
        private List<String> skus = Collections.emptyList();
        private String type;

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = skus == null ? Collections.<String>emptyList() : new ArrayList<>(skus);
            return this;
        }

        /** Product type, such as "inapp". */
        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * An unset type or list passes here; the real builder throws IllegalArgumentException.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(Collections.unmodifiableList(skus), type);
        }
    }
}
