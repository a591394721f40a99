/*
 * Static helpers that pass the SDK's messages to android.util.Log at a chosen level; the private
 * constructor keeps the class from being instantiated.
 */
package ru.cytatix.ckey.sdk.v1;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log. fail marks a state that should not happen.
 */
final class SdkLogger {
    private SdkLogger() {
    }

    /**
     * trace and verbose both write at the verbose level, so their entries look the same in the
     * log.
     */
    static void trace(String tag, String msg) {
        Log.v(tag, msg);
    }

    static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    static void fail(String tag, String msg) {
        Log.wtf(tag, msg);
    }
}
