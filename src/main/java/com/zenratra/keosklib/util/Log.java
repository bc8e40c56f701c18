/*
 * Hands info-level messages straight to Android's log under the caller's tag.
 */
package com.zenratra.keosklib.util;

/**
 * The library's logging, handed on to Android's log.
 */
public final class Log {

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
