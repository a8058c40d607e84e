/* Stand-in, not the real Adjust SDK: log levels of the SDK. */
package com.adjust.sdk;

/**
 * Fewer levels than the real SDK.
 */
public enum LogLevel {
    VERBOSE, ERROR, ASSERT
}
