package com.belsavik.mobilebenefits;

import android.util.Log;

/**
 * The app's log, written to logcat under the caller's tag.
 */
public class AppLogger {

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * The Kotlin callers may pass a null message; it is logged as "null".
     */
    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void exception(String tag, String message, Exception exception) {
        Log.e(tag, message, exception);
    }
}
