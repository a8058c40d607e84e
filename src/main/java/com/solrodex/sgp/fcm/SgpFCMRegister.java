/*
 * Fetches the current Firebase Cloud Messaging token asynchronously and, once Firebase reports
 * success, hands it both to SgpPushManager, which posts it to the game server on a background
 * task, and to the Adjust SDK. A failed fetch is only logged, so neither receiver is updated until
 * register is called again.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import debuglog.Logger;

/**
 * FCM デバイストークン登録
 *
 */
public class SgpFCMRegister {

    private static final String TAG = SgpFCMRegister.class.getSimpleName();

    /** Context インスタンス */
    private Context mContext = null;

    /**
     * コンストラクタ
     * @param context 対象コンテキスト
     */
    public SgpFCMRegister(Context context) {
        // The application context is kept because the completion listener may run after the
        // calling screen has gone.
        mContext = context.getApplicationContext();
    }

    /**
     * FCM デバイストークン登録
     */
    public void register(String senderId) {
        // register returns at once; the listener below runs later, when the token task completes.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Logger.debug(TAG, "Fetching FCM registration token failed" + task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String regId = task.getResult();
                        Logger.debug(TAG, "SgpFCMRegister.register regId : " + regId);
                        SgpPushManager manager = new SgpPushManager(mContext);
                        manager.startTask(regId);

                        //アジャスト：デバイストークンの登録
                        Adjust.setPushToken(regId, mContext);
                    }
                });
    }
}
