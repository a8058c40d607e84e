/*
 * Turns FCM data messages carrying a "message" entry into a status-bar notification, unless a
 * "fiverocks" entry is also present.
 */
package com.solrodex.sgp.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import debuglog.Logger;

import java.util.Map;

public class SgpFirebaseMessagingService extends FirebaseMessagingService {

    static final String TAG = SgpFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if(data.isEmpty() == false){
            String message = data.get("message");
            if(message != null){
                String fiverocks = data.get("fiverocks");

                // A "fiverocks" key suppresses the notification, but the debug line below is
                // logged either way.
                if(fiverocks == null){
                    SgpNotificationUtil.generateNotification(getApplicationContext(), message);
                }
                Logger.debug(TAG, "SgpNotificationUtil.generateNotification");
            }
        }
    }
}
