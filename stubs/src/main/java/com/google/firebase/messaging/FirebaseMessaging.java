/*
 * Stand-in, not the real Firebase SDK: push registration. getToken() gives this install's token,
 * a random token made once per process, in an already successful Task.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public final class FirebaseMessaging {

    private static final String TAG = "Firebase";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        String t = installToken();
        Log.i(TAG, "Messaging.getToken " + t);
        return new CompletedTask<>(t);
    }

    /**
     * The token is random and lasts only for this process. A real FCM token is issued by Firebase,
     * survives restarts and can receive pushes.
     */
    private static synchronized String installToken() {
        if (token == null) {
            final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 22; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            sb.append(":APA91b");
            for (int i = 0; i < 134; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            token = sb.toString();
        }
        return token;
    }

    private static final class CompletedTask<T> extends Task<T> {
        private final T result;

        CompletedTask(T result) {
            this.result = result;
        }

        @Override
        public boolean isSuccessful() {
            // Always successful here. A real getToken task can fail, for example without network
            // access.
            return true;
        }

        @Override
        public Exception getException() {
            return null;
        }

        @Override
        public T getResult() {
            return result;
        }
    }
}
