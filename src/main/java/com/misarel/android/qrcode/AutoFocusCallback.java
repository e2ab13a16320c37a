package com.misarel.android.qrcode;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Tells the handler set last, after a pause, that a focus round ended, so that it asks for the
 * next one.
 */
final class AutoFocusCallback implements Camera.AutoFocusCallback {

    private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

    private Handler autoFocusHandler;
    private int autoFocusMessage;

    void setHandler(Handler autoFocusHandler, int autoFocusMessage) {
        this.autoFocusHandler = autoFocusHandler;
        this.autoFocusMessage = autoFocusMessage;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (autoFocusHandler != null) {
            autoFocusHandler.sendMessageDelayed(
                    autoFocusHandler.obtainMessage(autoFocusMessage, success),
                    AUTOFOCUS_INTERVAL_MS);
            autoFocusHandler = null;
        }
    }
}
