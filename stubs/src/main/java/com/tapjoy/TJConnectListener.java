/* Stand-in, not the real Tapjoy SDK: receives the outcome of Tapjoy.connect. */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    default void onConnectFailure() {
    }
}
