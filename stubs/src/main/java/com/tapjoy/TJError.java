/* Stand-in, not the real Tapjoy SDK: an error of a placement request. */
package com.tapjoy;

public class TJError {

    public String message;

    public TJError(String message) {
        this.message = message;
    }
}
