/* Stand-in, not the real Tapjoy SDK: a three-state flag used by privacy settings. */
package com.tapjoy;

public enum TJStatus {
    TRUE, FALSE, UNKNOWN
}
