/*
 * Captures one Billing Library purchase for the receipt: the signed JSON and its signature kept
 * unchanged, plus order id, token and product id. The first constructor reads everything from the
 * Purchase and tolerates unreadable JSON. The second takes a separately supplied JSON and
 * signature, requires productId in that JSON, and falls back to the Purchase for order id and
 * token.
 */
package billing;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store purchase as the receipt needs it: the signed purchase JSON, its signature and the
 * product id read from that JSON.
 */
public class PurchaseData {

    public String itemType;
    // The signed purchase JSON, written unquoted into the receipt.
    public String signatureItems;
    public String signature;
    public String productId;

    private final String orderId;
    private final String token;
    private final Purchase purchase;

    public PurchaseData(String itemType, Purchase purchase) {
        this.itemType = itemType;
        this.purchase = purchase;
        this.signatureItems = purchase.getOriginalJson();
        this.signature = purchase.getSignature();
        this.orderId = purchase.getOrderId();
        this.token = purchase.getPurchaseToken();
        String sku;
        try {
            sku = new JSONObject(this.signatureItems).getString("productId");
        } catch (JSONException e) {
            sku = "";
        }
        this.productId = sku;
    }

    public PurchaseData(String itemType, String json, String signature, Purchase purchase) throws JSONException {
        JSONObject purchaseJson = new JSONObject(json);
        this.itemType = itemType;
        this.purchase = purchase;
        this.signatureItems = json;
        this.signature = signature;
        this.productId = purchaseJson.getString("productId");
        // The JSON's own orderId and purchaseToken win; the Purchase's values are used when those
        // keys are absent.
        this.orderId = purchaseJson.optString("orderId", purchase.getOrderId());
        this.token = purchaseJson.optString("purchaseToken", purchase.getPurchaseToken());
    }

    public String getSku() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
