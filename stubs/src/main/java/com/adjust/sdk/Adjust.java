/* Stand-in, not the real Adjust SDK: attribution and event tracking; every call is written to Log.i with tag "Adjust". */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public final class Adjust {

    private static final String TAG = "Adjust";

    private Adjust() {
    }

    public static void onCreate(AdjustConfig config) {
        if (config == null) {
            Log.i(TAG, "onCreate config=null");
            return;
        }
        Log.i(TAG, "onCreate appToken=" + config.appToken + " environment=" + config.environment
                + " logLevel=" + config.logLevel);
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    /**
     * Only logs the event, unlike the Adjust SDK, which queues it and sends it to the Adjust
     * servers.
     */
    public static void trackEvent(AdjustEvent event) {
        if (event == null) {
            Log.i(TAG, "trackEvent event=null");
            return;
        }
        StringBuilder sb = new StringBuilder("trackEvent token=").append(event.eventToken)
                .append(" callbackParameters=").append(event.callbackParameters);
        if (event.revenue != null) {
            sb.append(" revenue=").append(event.revenue).append(' ').append(event.currency);
        }
        Log.i(TAG, sb.toString());
    }

    public static void setPushToken(String token, Context context) {
        Log.i(TAG, "setPushToken " + token);
    }
}
