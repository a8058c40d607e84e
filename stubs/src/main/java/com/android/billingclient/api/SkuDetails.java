/* Stand-in, not the real Play Billing library: store details of one in-app product from StoreCatalogue. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {

    private final String productId;
    private final String title;
    private final String description;
    private final String price;
    private final String json;

    SkuDetails(StoreCatalogue.Product product) {
        this.productId = product.productId;
        this.title = product.title;
        this.description = product.description;
        // Price text is always in yen, taken from StoreCatalogue, while the real store formats the
        // price in the user's own currency.
        this.price = product.priceText();
        try {
            JSONObject o = new JSONObject();
            o.put("productId", productId);
            o.put("type", "inapp");
            o.put("title", title);
            o.put("description", description);
            o.put("price", price);
            this.json = o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return json;
    }

    public String getType() {
        // Fixed to "inapp" here. The real class reads the type from its JSON and can give "subs".
        return "inapp";
    }

    public String getSku() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    /** Price text, such as "¥120". */
    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
