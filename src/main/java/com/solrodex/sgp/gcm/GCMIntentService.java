/*
 * Receives GCM callbacks for registration, unregistration, messages and errors. A new registration
 * id goes straight to ServerUtilities.register, which posts it to the app server and sets the
 * local registered-on-server flag. Unregistration clears that flag. Each incoming message's
 * "message" extra, when present, is passed to SgpNotificationUtil, which turns it into a status
 * notification. Subclasses only supply the sender id through the constructor.
 */
package com.solrodex.sgp.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.e.a;

/**
 * Handles the GCM callbacks and shows a notification for each received message.
 */
public abstract class GCMIntentService extends GCMBaseIntentService {
    public static final String EXTRA_MESSAGE = "message";
    static final String TAG = "GCMIntentService";

    public GCMIntentService(String senderId) {
        super(senderId);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        a.a(TAG, "Device registered: regId = " + regId);
        // This runs the blocking post, with all its retries, on the service's worker thread. The
        // boolean result is ignored, so a failed post just leaves the server flag unset.
        ServerUtilities.register(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        a.a(TAG, "Device unregistered");
        // Reads the same flag that ServerUtilities.register sets after a successful post.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            // ローカルのサーバー登録フラグを解除
            ServerUtilities.unregister(context);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        a.a(TAG, "Received message");
        String message = null;
        try {
            message = intent.getStringExtra(EXTRA_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing extra, or one whose read threw, leaves message null, and then no notification
        // is shown.
        if (message != null) {
            SgpNotificationUtil.displayMessage(context, message);
            // 通知を表示
            SgpNotificationUtil.generateNotification(context, message);
            a.a(TAG, "SgpNotificationUtil.generateNotification");
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        a.b(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        a.b(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        a.b(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }
}
