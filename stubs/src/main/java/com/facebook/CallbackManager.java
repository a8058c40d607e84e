/* Stand-in, not the real Facebook SDK: passes activity results of SDK flows (login) to their callbacks. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns true when the request code belonged to the SDK and was handled. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
