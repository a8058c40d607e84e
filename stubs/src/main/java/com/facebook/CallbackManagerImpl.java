/*
 * Stand-in, not the real Facebook SDK: the CallbackManager made by CallbackManager.Factory.create().
 * It delivers login results (request code 64206) to the callback registered by LoginButton.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public final class CallbackManagerImpl implements CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    CallbackManagerImpl() {
    }

    /** Called by LoginButton.registerCallback. */
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        String userId = data == null ? null : data.getStringExtra(LoginManager.EXTRA_USER_ID);
        FacebookCallback<LoginResult> cb = loginCallback;
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(userId)) {
            Log.i("Facebook", "login success userId=" + userId);
            if (cb != null) {
                // This AccessToken carries only the user id. A real SDK token also holds the token
                // string, app id, permissions and expiry.
                cb.onSuccess(new LoginResult(new AccessToken(userId)));
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("Facebook", "login cancelled");
            if (cb != null) {
                cb.onCancel();
            }
        } else {
            Log.i("Facebook", "login error resultCode=" + resultCode + " userId=" + userId);
            if (cb != null) {
                cb.onError(new FacebookException(
                        "Login failed: result code " + resultCode + ", no user id"));
            }
        }
        return true;
    }
}
