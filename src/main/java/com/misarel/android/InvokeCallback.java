package com.misarel.android;

/**
 * One-shot result callback handed in by the game (Lua builds it as a proxy, so it stays an interface).
 */
public interface InvokeCallback {
    void onSuccess(Object data);

    void onError(int code, String message);

    void onCancel();
}
