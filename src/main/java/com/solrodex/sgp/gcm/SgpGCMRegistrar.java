/*
 * Starts GCM registration for the app. When the device already has an id but the server flag is
 * unset, it retries the server post on a background task. register also listens for a
 * package-scoped DISPLAY_MESSAGE broadcast and forwards its "message" extra. removeReceiver undoes
 * that listener and cancels any pending task, so it belongs after a register call on the same
 * instance. New ids arrive later through the GCM intent service, not through the return value.
 */
package com.solrodex.sgp.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.e.a;

public class SgpGCMRegistrar {

    /**
     * Resource key looked up through SgpResource to get the sender id passed to
     * GCMRegistrar.register.
     */
    public static final String GCM_SENDER_ID = "GCM_SENDER_ID";
    private static final String EXTRA_MESSAGE = "message";
    static final String TAG = SgpGCMRegistrar.class.getSimpleName();
    private Context mContext = null;
    /**
     * Set while a server retry runs and cleared in onPostExecute, so removeReceiver only cancels a
     * live task.
     */
    private AsyncTask<Void, Void, Void> mRegisterTask;
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String message = intent.getExtras().getString(EXTRA_MESSAGE);
                        a.a(TAG, "onReceive message = " + message);
                        // Any exception, including one from a missing extras bundle, is caught and
                        // printed, so the receiver never throws.
                        com.solrodex.sgp.c.a.a((Activity) context, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

    public SgpGCMRegistrar(Context context) {
        // Keeps the application context, so the instance does not hold an activity; the receiver
        // is registered on it too.
        mContext = context.getApplicationContext();
    }

    public String register() {
        String registrationId = null;
        try {
            GCMRegistrar.checkDevice(mContext);
            GCMRegistrar.checkManifest(mContext);
            String action =
                    mContext.getApplicationContext().getPackageName() + ".DISPLAY_MESSAGE";
            mContext.registerReceiver(mHandleMessageReceiver, new IntentFilter(action));

            registrationId = GCMRegistrar.getRegistrationId(mContext);
            a.a(TAG, "register regId = " + registrationId);
            // An empty id means GCM has no registration yet. GCMRegistrar.register is
            // asynchronous, so this path returns null and the id arrives later in onRegistered.
            if (registrationId.equals("")) {
                SgpResource res = new SgpResource(mContext);
                GCMRegistrar.register(mContext, res.getResourceString(GCM_SENDER_ID));
            } else {
                // Device is already registered on GCM, check server.
                if (GCMRegistrar.isRegisteredOnServer(mContext)) {
                    // Skips registration.
                    return registrationId;
                } else {
                    // Try to register again, but not on the UI thread.
                    final Context appContext = mContext;
                    final String regId = registrationId;
                    mRegisterTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            boolean registered = ServerUtilities.register(appContext, regId);
                            // At this point all attempts to register with the
                            // app server failed, so we need to unregister the
                            // device from GCM - the app will try to register
                            // again when it is restarted.
                            if (!registered) {
                                // removeReceiver's cancel(true) interrupts the backoff sleep in
                                // ServerUtilities.register, which then returns false. Cancelling
                                // therefore also ends here and unregisters the device from GCM.
                                GCMRegistrar.unregister(appContext);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            mRegisterTask = null;
                        }

                    };
                    mRegisterTask.execute(null, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is returned in every case except an id already registered on the server, including
        // after any exception.
        return null;
    }

    public void removeReceiver() {
        try {
            if (mRegisterTask != null) {
                mRegisterTask.cancel(true);
            }
            // If the receiver was never registered this throws, and GCMRegistrar.onDestroy is
            // skipped.
            mContext.unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister() {
        try {
            GCMRegistrar.unregister(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
