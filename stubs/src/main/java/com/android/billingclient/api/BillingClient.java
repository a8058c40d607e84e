/*
 * Stand-in, not the real Play Billing library: a billing client backed by the process-wide
 * stand-in store (StoreAccount, StoreCatalogue). Callbacks are posted on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    static final String TAG = "BillingClient";

    private final PurchasesUpdatedListener purchaseListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public static Builder newBuilder(Context context) {
        if (context != null) {
            StoreAccount.rememberPackageName(context.getPackageName());
        }
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /** Starts the connection: becomes ready and posts onBillingSetupFinished(0). */
    public void startConnection(BillingClientStateListener listener) {
        // Becomes ready at once and always reports OK, unlike Play Billing, which binds to the
        // Play Store service asynchronously and can fail.
        Log.i(TAG, "startConnection");
        ready = true;
        if (listener != null) {
            onMain(() -> listener.onBillingSetupFinished(new BillingResult(0, "")));
        }
    }

    /** Ends the connection: not ready any more. */
    public void endConnection() {
        Log.i(TAG, "endConnection");
        ready = false;
    }

    /** Owned purchases. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = StoreAccount.owned();
        Log.i(TAG, "queryPurchases type=" + (params == null ? null : params.getProductType())
                + " owned=" + owned.size());
        if (listener != null) {
            onMain(() -> listener.onQueryPurchasesResponse(new BillingResult(0, ""), owned));
        }
    }

    /** Store details of the asked ids found in StoreCatalogue; unknown ids are left out. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<String> ids = params == null ? Collections.<String>emptyList() : params.skus();
        List<SkuDetails> found = new ArrayList<>();
        for (String id : ids) {
            StoreCatalogue.Product p = StoreCatalogue.PRODUCTS.get(id);
            if (p != null) {
                found.add(new SkuDetails(p));
            }
        }
        Log.i(TAG, "querySkuDetails type=" + (params == null ? null : params.type())
                + " ids=" + ids + " found=" + found.size());
        if (listener != null) {
            onMain(() -> listener.onSkuDetailsResponse(new BillingResult(0, ""), found));
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params == null ? null : params.skuDetails();
        if (details == null) {
            Log.i(TAG, "launchBillingFlow skuDetails=null -> 5");
            return new BillingResult(5, "SKU details are missing");
        }
        String productId = details.getSku();
        if (StoreAccount.ownedProduct(productId) != null) {
            Log.i(TAG, "launchBillingFlow productId=" + productId + " -> 7 (already owned)");
            return new BillingResult(7, "Item is already owned");
        }
        // Shows no purchase screen, unlike Play Billing: whether the flow pays or is cancelled is
        // taken from StoreAccount.
        boolean pay = StoreAccount.takePayNextFlow();
        if (pay) {
            Purchase purchase = StoreAccount.buy(productId);
            Log.i(TAG, "launchBillingFlow productId=" + productId + " -> 0, paid " + purchase.getOriginalJson());
            post(() -> purchaseListener.onPurchasesUpdated(new BillingResult(0, ""),
                    Collections.singletonList(purchase)));
        } else {
            Log.i(TAG, "launchBillingFlow productId=" + productId + " -> 0, cancelled by the user");
            post(() -> purchaseListener.onPurchasesUpdated(
                    new BillingResult(1, "User canceled"), null));
        }
        return new BillingResult(0, "");
    }

    /** Consumes the purchase with the given token. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params == null ? null : params.getPurchaseToken();
        boolean consumed = token != null && StoreAccount.consume(token);
        int code = consumed ? 0 : 8;
        Log.i(TAG, "consume token=" + token + " -> " + code);
        if (listener != null) {
            onMain(() -> listener.onConsumeResponse(
                    new BillingResult(code, consumed ? "" : "Item is not owned"), token));
        }
    }

    private void post(Runnable r) {
        if (purchaseListener != null) {
            onMain(r);
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds with no checks, unlike Play Billing, whose build throws IllegalArgumentException
         * when no listener was set or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
