/* Stand-in, not the real Tapjoy SDK: an action (purchase or reward) asked for by placement content. */
package com.tapjoy;

public interface TJActionRequest {
}
