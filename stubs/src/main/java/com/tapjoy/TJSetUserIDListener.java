/* Stand-in, not the real Tapjoy SDK: receives the outcome of Tapjoy.setUserID. */
package com.tapjoy;

public interface TJSetUserIDListener {
    void onSetUserIDSuccess();

    void onSetUserIDFailure(String message);
}
