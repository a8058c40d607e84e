/*
 * Stand-in, not the real Tapjoy SDK: connection, user id and placements. connect() always
 * succeeds. Every call is written to Log.i with tag "Tapjoy"; callbacks are posted on the main looper.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public final class Tapjoy {

    static final String TAG = "Tapjoy";

    private static volatile boolean connected;
    private static final TJPrivacyPolicy PRIVACY_POLICY = new TJPrivacyPolicy();

    private Tapjoy() {
    }

    /** Connects (always succeeds): becomes connected and posts onConnectSuccess. */
    public static void connect(Context context, String sdkKey, Hashtable<?, ?> flags, TJConnectListener listener) {
        Log.i(TAG, "connect sdkKey=" + sdkKey + " flags=" + flags);
        connected = true;
        if (listener != null) {
            post(listener::onConnectSuccess);
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setDebugEnabled(boolean enabled) {
        Log.i(TAG, "setDebugEnabled " + enabled);
    }

    /** Sets the user id and posts onSetUserIDSuccess. */
    public static void setUserID(String userId, TJSetUserIDListener listener) {
        Log.i(TAG, "setUserID " + userId);
        if (listener != null) {
            post(listener::onSetUserIDSuccess);
        }
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
        Log.i(TAG, "optOutAdvertisingID " + optOut);
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        Log.i(TAG, "getPlacement " + name);
        return new TJPlacement(name, listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return PRIVACY_POLICY;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
