/*
 * Copies the description, price, type, title, original JSON and SKU out of a SkuDetails when
 * constructed, so the getters read these stored strings rather than the billing object. The name
 * passed in is only kept. Four getters expose the SKU, type, price and description.
 */
package billing2;

import com.android.billingclient.api.SkuDetails;

/**
 * Holds selected values of a {@link SkuDetails}.
 */
public class SkuDetailsWrapper {

    private String description;
    private String price;
    private String type;
    private String title;
    private String rawJson;
    private String sku;
    private final String name;
    // never assigned a value other than null
    private final String label;

    /**
     * skuDetails must be non-null, and it is read only here.
     */
    public SkuDetailsWrapper(String name, SkuDetails skuDetails) {
        this.name = name;
        this.label = null;
        this.description = skuDetails.getDescription();
        this.price = skuDetails.getPrice();
        this.type = skuDetails.getType();
        this.title = skuDetails.getTitle();
        this.rawJson = skuDetails.getOriginalJson();
        this.sku = skuDetails.getSku();
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + label;
    }
}
