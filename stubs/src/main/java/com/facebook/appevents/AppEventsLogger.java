/* Stand-in, not the real Facebook SDK: app event logger; every event is written to Log.i with tag "Facebook". */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

public final class AppEventsLogger {

    private static final String TAG = "Facebook";

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        // Only writes the package name to logcat. The real SDK also starts session tracking and
        // sends activation events to Facebook.
        Log.i(TAG, "activateApp " + (application == null ? null : application.getPackageName()));
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        // Events here are only written to logcat and are never queued or sent to Facebook.
        Log.i(TAG, "logEvent " + eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.i(TAG, "logEvent " + eventName + " valueToSum=" + valueToSum);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + describe(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, "logPurchase " + (purchaseAmount == null ? null : purchaseAmount.toPlainString())
                + " " + (currency == null ? null : currency.getCurrencyCode()));
    }

    @SuppressWarnings("deprecation")
    private static String describe(Bundle b) {
        if (b == null) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : new TreeSet<>(b.keySet())) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(b.get(key));
        }
        return sb.append('}').toString();
    }
}
