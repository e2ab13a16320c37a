package com.misarel.android.qrcode;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands one preview frame to the handler set last: the message carries the frame in obj and the
 * preview width and height in arg1 and arg2. With NV21 frames the first width*height bytes are
 * the grey (Y800) plane.
 */
final class PreviewCallback implements Camera.PreviewCallback {

    private final boolean useOneShotPreviewCallback;
    private Handler previewHandler;
    private int previewMessage;

    PreviewCallback(boolean useOneShotPreviewCallback) {
        this.useOneShotPreviewCallback = useOneShotPreviewCallback;
    }

    void setHandler(Handler previewHandler, int previewMessage) {
        this.previewHandler = previewHandler;
        this.previewMessage = previewMessage;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!useOneShotPreviewCallback) {
            camera.setPreviewCallback(null);
        }
        if (previewHandler != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewHandler.obtainMessage(previewMessage, size.width, size.height, data)
                    .sendToTarget();
            previewHandler = null;
        }
    }
}
