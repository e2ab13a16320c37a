package com.misarel.webview.log;

import android.util.Log;

/**
 * Log lines under one tag: debug lines only when the logger is enabled, errors always.
 */
public class Logger {
    private final String tag;
    private final boolean enabled;

    private Logger(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    public static Logger getLogger(String tag, boolean enabled) {
        return new Logger(tag, enabled);
    }

    public void d(String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }
}
