/* Stand-in, not the real Facebook SDK: login manager (log out) and the constants of the login request. */
package com.facebook.login;

import android.util.Log;

public final class LoginManager {

    /** Action of the Intent LoginButton starts for a result. */
    public static final String ACTION_LOGIN = "com.facebook.sdk.LOGIN";
    /** Extra of the result Intent carrying the logged-in user's id. */
    public static final String EXTRA_USER_ID = "com.facebook.sdk.USER_ID";
    /** Request code of the login activity. */
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only logs; the real logOut clears the token.
     */
    public void logOut() {
        Log.i("Facebook", "logOut");
    }
}
