/* Stand-in, not the real Firebase SDK: crash reporting; every call is written to Log.i with tag "Firebase". */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "Firebase";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, "Crashlytics.log " + message);
    }

    /**
     * Only logged; nothing is sent to Crashlytics.
     */
    public void recordException(Throwable throwable) {
        Log.i(TAG, "Crashlytics.recordException " + throwable);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "Crashlytics.setCustomKey " + key + "=" + value);
    }
}
