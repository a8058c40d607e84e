/* Stand-in, not the real Tapjoy SDK: receives the outcome of Tapjoy.setUserID. */
package com.tapjoy;

public interface TJSetUserIDListener {
    void onSetUserIDSuccess();

    default void onSetUserIDFailure(int code, String message) {
    }

    default void onSetUserIDFailure(String message) {
    }
}
