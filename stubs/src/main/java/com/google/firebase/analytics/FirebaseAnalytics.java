/* Stand-in, not the real Firebase SDK: analytics events; every event is written to Log.i with tag "Firebase". */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {

    private static final String TAG = "Firebase";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Events are only written to logcat and are never uploaded. The real SDK queues and sends
        // them to Google Analytics for Firebase.
        Log.i(TAG, "Analytics.logEvent " + name + " " + describe(params));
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

    public static class Event {
        public static final String PURCHASE = "purchase";
    }
}
