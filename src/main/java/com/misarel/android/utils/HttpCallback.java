package com.misarel.android.utils;

/**
 * Result of HttpUtil.asyncGet/asyncPost, called on the GL thread (the game builds it as a proxy,
 * so it stays an interface).
 */
public interface HttpCallback {
    /** A 2xx answer with its body ("" for 204). */
    void onSuccess(String content);

    /** Any other status (0 when no answer came), a message, and the body or the stack trace. */
    void onError(int statusCode, String message, String detail);
}
