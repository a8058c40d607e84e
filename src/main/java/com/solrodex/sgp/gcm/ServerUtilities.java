/*
 * Posts a device's GCM registration id to the app server and records success in GCMRegistrar's
 * registered-on-server flag. register builds the form parameters and calls post up to five times
 * with randomized exponential backoff. post throws IOException for any status other than 200 or
 * 201, and register reads the status out of that message to decide whether a retry is worthwhile.
 * unregister only clears the local flag.
 */
package com.solrodex.sgp.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.common.a;
import com.solrodex.sgp.common.c;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helper class used to communicate with the app server.
 */
public final class ServerUtilities {

    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base wait before the first retry. register adds 0 to 999 ms of jitter and doubles the wait
     * after each sleep.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    static final String TAG = ServerUtilities.class.getSimpleName();

    /**
     * Register this account/device pair within the server.
     */
    public static boolean register(final Context context, final String regId) {

        if (context == null || TextUtils.isEmpty(regId)) {
            return true;
        }
        SgpApplication app = (SgpApplication) context.getApplicationContext();
        String authCode = null;
        String termId = null;
        if (app != null) {
            authCode = app.getAuthCode();
            termId = app.getTermId();
        }
        // The string from g() becomes the endpoint. post casts the connection to
        // HttpsURLConnection, so it must be an https URL.
        c config_ext = new c(app.getResource());
        String serverUrl = config_ext.g();

        Map<String, String> params = new HashMap<String, String>();
        params.put("registrationId", regId);
        params.put("marketType", "2");
        if (authCode != null) {
            params.put("authCode", authCode);
        }
        if (termId != null) {
            params.put("termId", termId);
        }
        // Example: with 500 ms of jitter the waits are 2500, 5000, 10000 and 20000 ms. The fifth
        // failure breaks before sleeping, so there are at most four waits.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            // Checked before every attempt; a false result ends register at once with false.
            if (!a.a(context)) {
                com.solrodex.sgp.e.a.b(TAG, "Failed to register: network offline");
                return false;
            }
            com.solrodex.sgp.e.a.a(TAG, "Attempt #" + i + " to register");
            try {
                post(serverUrl, params);
                com.solrodex.sgp.e.a.c(TAG, "serverUrl " + serverUrl + " params = " + params.keySet());
                // Reached only after a 200 or 201 response. SgpGCMRegistrar and onUnregistered
                // read this flag.
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            } catch (IOException e) {
                // Retry only while the error is not one that a retry cannot resolve
                // (no message, auth failure or HTTP 400/403/404/437/500).
                if(e.getMessage() != null){
                    com.solrodex.sgp.e.a.b(TAG, "Failed: " + e.getMessage());
                    // The codes match the message post builds, e.g. "Post failed with error code
                    // 404" contains " 404" past index 0. A 503 or a socket error is retried until
                    // the fifth attempt.
                    if (e.getMessage().contains("No authentication challenges found") ||
                        e.getMessage().indexOf(" 400") > 0 ||
                        e.getMessage().indexOf(" 403") > 0 ||
                        e.getMessage().indexOf(" 404") > 0 ||
                        e.getMessage().indexOf(" 437") > 0 ||
                        e.getMessage().indexOf(" 500") > 0  ||
                        i == MAX_ATTEMPTS) {
                        break;
                    }
                } else {
                    break;
                }
                // Cancelling a running AsyncTask with interruption wakes this sleep, which ends
                // register with false.
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e2) {
                    // Interrupted while waiting - give up.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return false;
    }

    /**
     * Clears the local "registered on server" flag.
     */
    static void unregister(final Context context) {
        try {
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (Exception e) {

        }
    }

    /**
     * Issue a POST request to the server.
     * 
     * @param endpoint POST address.
     * @param params request parameters.
     * 
     * @throws IOException propagated from POST.
     */
    private static void post(String endpoint, Map<String, String> params) throws IOException {
        com.solrodex.sgp.e.a.a(TAG, "post endpoint = " + endpoint);
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // This is unchecked, so register's IOException handler does not catch it and it
            // propagates out of register.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Only values need encoding, since the keys are fixed ASCII names. HashMap gives no
            // pair order, e.g. marketType=2&registrationId=...&termId=...
            bodyBuilder.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        // The body is pure ASCII after encoding, so the default charset gives one byte per
        // character.
        byte[] bytes = body.getBytes();
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // This must be set before the output stream opens, and exactly bytes.length bytes must
            // then be written.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            com.solrodex.sgp.e.a.a(TAG, "post status = " + status);
            if (status != HttpsURLConnection.HTTP_OK && status != HttpsURLConnection.HTTP_CREATED) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
