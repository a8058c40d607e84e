/*
 * Stand-in, not Google Play: the small catalogue of in-app products that the Play Billing
 * stand-in sells. The game server stand-in lists the same products in its product list.
 */
package com.android.billingclient.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StoreCatalogue {

    public static final class Product {
        public final String productId;
        public final String title;
        public final String description;
        public final int priceYen;
        public final int coin;

        Product(String productId, String title, String description, int priceYen, int coin) {
            this.productId = productId;
            this.title = title;
            this.description = description;
            this.priceYen = priceYen;
            this.coin = coin;
        }

        /** Price text as the store shows it, such as "¥120" or "¥1,200". */
        public String priceText() {
            return String.format("\u00a5%,d", priceYen);
        }
    }

    public static final Map<String, Product> PRODUCTS = new LinkedHashMap<>();

    static {
        add(new Product("coin_100", "100 Coins", "100 Coins (for play)", 120, 100));
        add(new Product("coin_500", "500 Coins", "500 Coins (bonus 20)", 480, 520));
        add(new Product("coin_1200", "1200 Coins", "1200 Coins (bonus 100)", 1200, 1300));
    }

    private static void add(Product p) {
        PRODUCTS.put(p.productId, p);
    }

    private StoreCatalogue() {
    }
}
