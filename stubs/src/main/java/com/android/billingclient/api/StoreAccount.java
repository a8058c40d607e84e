/*
 * Stand-in, not Google Play: the process-wide store account of the Play Billing stand-in
 * (owned purchases and whether the next purchase flow is paid). Only TestStore changes the pay flag.
 */
package com.android.billingclient.api;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class StoreAccount {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static boolean payNextFlow;
    private static String packageName;

    private StoreAccount() {
    }

    static synchronized void rememberPackageName(String name) {
        if (name != null && !name.isEmpty()) {
            packageName = name;
        }
    }

    static synchronized void setPayNextFlow() {
        payNextFlow = true;
    }

    /** Returns and clears the pay flag. */
    static synchronized boolean takePayNextFlow() {
        boolean pay = payNextFlow;
        payNextFlow = false;
        return pay;
    }

    static synchronized void reset() {
        OWNED.clear();
        payNextFlow = false;
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(OWNED);
    }

    static synchronized Purchase ownedProduct(String productId) {
        for (Purchase p : OWNED) {
            if (p.productId.equals(productId)) {
                return p;
            }
        }
        return null;
    }

    /** Makes a new purchase of the product and records it as owned. */
    static synchronized Purchase buy(String productId) {
        // Order id, token and time are made locally at random, so the Google Play Developer API
        // does not know these purchases and cannot verify them.
        Purchase p = new Purchase(newOrderId(), packageName(), productId,
                System.currentTimeMillis(), newToken());
        OWNED.add(p);
        return p;
    }

    /** Removes the owned purchase with this token; false when no owned purchase has it. */
    static synchronized boolean consume(String token) {
        for (int i = 0; i < OWNED.size(); i++) {
            if (OWNED.get(i).getPurchaseToken().equals(token)) {
                OWNED.remove(i);
                return true;
            }
        }
        return false;
    }

    private static String packageName() {
        if (packageName != null) {
            return packageName;
        }
        try {
            Object name = Class.forName("android.app.ActivityThread")
                    .getMethod("currentPackageName").invoke(null);
            if (name instanceof String && !((String) name).isEmpty()) {
                return (String) name;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // fall through
        }
        return "unknown.package";
    }

    /**
     * The "GPA." prefix and digit groups only copy the look of a Play order id.
     */
    private static String newOrderId() {
        return "GPA." + digits(4) + "-" + digits(4) + "-" + digits(4) + "-" + digits(5);
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return sb.toString();
    }

    private static String newToken() {
        final String alphabet = "abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        sb.append(".AO-J1O");
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
        for (int i = 0; i < 100; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
