/*
 * Stand-in, not the real Facebook SDK: the login button. A tap starts
 * new Intent(LoginManager.ACTION_LOGIN) for result 64206 on its Activity; the result comes back
 * through the CallbackManager the callback was registered with.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    public LoginButton(Context context) {
        super(context);
        setText("Facebook");
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        Log.i("Facebook", "registerCallback");
        // A CallbackManager of another class is ignored without an error here. The real SDK throws
        // a FacebookException for it.
        if (callbackManager instanceof CallbackManagerImpl) {
            ((CallbackManagerImpl) callbackManager).registerLoginCallback(callback);
        }
    }

    @Override
    public boolean performClick() {
        startLogin();
        return super.performClick();
    }

    private void startLogin() {
        Activity activity = findActivity(getContext());
        if (activity == null) {
            Log.i("Facebook", "login not started: the button is not in an Activity");
            return;
        }
        Log.i("Facebook", "login started");
        try {
            // The real button logs in through LoginManager with the Facebook app or a web page.
            // This stub only starts an Intent with its own action, so nothing happens unless some
            // activity handles it.
            activity.startActivityForResult(new Intent(LoginManager.ACTION_LOGIN), LoginManager.REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.i("Facebook", "login not started: no activity handles " + LoginManager.ACTION_LOGIN);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
