/*
 * Stand-in, not Google Play: test controls of the Play Billing stand-in's store account.
 * By default every purchase flow ends unpaid ("cancelled by the user"); only a test calling
 * payNextFlow() makes the next flow paid.
 */
package com.android.billingclient.api;

import android.util.Log;

public final class TestStore {

    private TestStore() {
    }

    /** The next launched purchase flow is paid: a new purchase becomes owned and is delivered. */
    public static void payNextFlow() {
        Log.i(BillingClient.TAG, "TestStore.payNextFlow");
        StoreAccount.setPayNextFlow();
    }

    /**
     * Leaves an owned, unconsumed purchase of the product and returns it. When the product is
     * already owned, the existing purchase is returned (a product is owned at most once).
     */
    public static Purchase addOwnedPurchase(String productId) {
        Purchase p;
        synchronized (StoreAccount.class) {
            p = StoreAccount.ownedProduct(productId);
            if (p == null) {
                p = StoreAccount.buy(productId);
            }
        }
        Log.i(BillingClient.TAG, "TestStore.addOwnedPurchase " + p.getOriginalJson());
        return p;
    }

    /** Clears owned purchases and the pay flag. */
    public static void reset() {
        Log.i(BillingClient.TAG, "TestStore.reset");
        StoreAccount.reset();
    }
}
