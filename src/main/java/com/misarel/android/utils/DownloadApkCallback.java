package com.misarel.android.utils;

/**
 * Progress and result of HttpUtil.downloadApk, called on the GL thread.
 */
public interface DownloadApkCallback {
    void onSuccess();

    /** 0 for an I/O or rename failure, 1000 for an incomplete package, else the HTTP status. */
    void onError(int code);

    void onProcess(long downloaded, long total);
}
