package com.misarel.android.utils;

import android.os.SystemClock;

/**
 * Step timer: start() marks the beginning, each log(step) writes the milliseconds since the last
 * mark and since start, and stop() writes the total.
 */
public class PerformanceWatchUtil {

    private final String tag;
    private long startTime;
    private long lastTime;

    private PerformanceWatchUtil(String tag) {
        this.tag = tag;
    }

    public static PerformanceWatchUtil create(String tag) {
        return new PerformanceWatchUtil(tag);
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        lastTime = startTime;
    }

    public void log(String step) {
        long now = SystemClock.elapsedRealtime();
        LogUtils.i(tag, "[watch] " + step + ": " + (now - lastTime) + " ms (total " + (now - startTime) + " ms)");
        lastTime = now;
    }

    public void stop() {
        LogUtils.i(tag, "[watch] total: " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
