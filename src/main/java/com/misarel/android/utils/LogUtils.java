/*
 * Gates debug and info output on one static switch, which is off until setLogEnable(true); the
 * error overloads bypass it.
 */
package com.misarel.android.utils;

import android.util.Log;

/**
 * Log wrapper: debug and info lines are written only while logging is enabled, errors always.
 */
public class LogUtils {

    private static boolean logEnable = false;

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void d(String tag, String msg) {
        if (logEnable) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logEnable) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * The format and its arguments must match, or String.format throws instead of logging.
     */
    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
