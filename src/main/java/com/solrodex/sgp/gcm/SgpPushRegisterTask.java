/*
 * AsyncTask that posts a registration id, passed as the first execute argument, to the app server.
 * It unregisters the device from GCM when every attempt fails.
 */
package com.solrodex.sgp.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.e.a;

public class SgpPushRegisterTask extends AsyncTask<String, Void, Boolean> {
    static final String TAG = SgpPushRegisterTask.class.getSimpleName();
    private Context mContext = null;

    public SgpPushRegisterTask(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean registered = ServerUtilities.register(mContext, params[0]);
        a.a(TAG, "registered = " + registered);
        if (!registered) {
            GCMRegistrar.unregister(mContext);
            a.a(TAG, "GCMRegistrar.unregister");
        }
        return registered;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        a.a(TAG, "onPostExecute result = " + result);
        // Dropping the context after the result means the task no longer holds whatever context it
        // was given.
        mContext = null;
    }
}
