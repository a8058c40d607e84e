/* Stand-in, not the real Play Billing library: one purchase made in the stand-in store. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class Purchase {

    final String productId;
    private final String orderId;
    private final String token;
    private final String json;
    private final String signature;

    Purchase(String orderId, String packageName, String productId, long purchaseTime, String token) {
        this.orderId = orderId;
        this.productId = productId;
        this.token = token;
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", orderId);
            o.put("packageName", packageName);
            o.put("productId", productId);
            o.put("purchaseTime", purchaseTime);
            o.put("purchaseState", 0); // 0 is "purchased" in the JSON, as Play writes it
            o.put("purchaseToken", token);
            this.json = o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Here the signature is just the Base64 SHA-256 digest of the JSON. In the real library it
        // is an RSA signature from Google Play, so a check against the app's licence public key
        // fails in this stub.
        this.signature = sign(json);
    }

    private static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 1 = purchased. */
    public int getPurchaseState() {
        // Always 1 (purchased) in this stub. The real class can also report a pending purchase.
        return 1;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getPurchaseToken() {
        return token;
    }

    /** Not a real signature; derived from the JSON. */
    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json;
    }
}
