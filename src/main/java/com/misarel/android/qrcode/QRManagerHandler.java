/*
 * Drives the camera scan loop on the thread that creates it. Construction starts a QRDecodeThread,
 * asks the manager for one frame sent to that thread's handler as DECODE, and arms autofocus with
 * AUTO_FOCUS sent here. A failed decode requests the next frame, and each AUTO_FOCUS re-arms focus
 * while in PREVIEW. A success moves to SUCCESS and reports the text through readQRSuccess.
 * quitSynchronously moves to DONE so that replies still arriving stop the loop.
 */
package com.misarel.android.qrcode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 二维码数据解码
 */
public final class QRManagerHandler extends Handler {

    private enum State {
        PREVIEW, // 预览
        SUCCESS, // 成功
        DONE
    }

    QRDecodeThread decodeThread = null; // 创建并开始线程的控制线程
    private State state;
    QRCodeManager manager;

    public QRManagerHandler(QRCodeManager manager) {
        this.manager = manager;
        decodeThread = new QRDecodeThread(this.manager);
        decodeThread.start();// 开始解码
        state = State.PREVIEW;

        // 请求照相拍照
        manager.requestPreviewFrame(decodeThread.getHandler(), QRCodeManager.DECODE);
        manager.requestAutoFocus(this, QRCodeManager.AUTO_FOCUS);
    }

    // 处理消息
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case QRCodeManager.AUTO_FOCUS: // 自动对焦
                // Re-arming only in PREVIEW means focusing stops on its own after a success or
                // after quitSynchronously.
                if (state == State.PREVIEW) {
                    // 面向相机对焦
                    manager.requestAutoFocus(this, QRCodeManager.AUTO_FOCUS);
                }
                break;
            case QRCodeManager.RESTART_PREVIEW:
                // 重新开始预览
                restartPreviewAndDecode();
                break;
            case QRCodeManager.DECODE_SUCCEEDED:
                // 解码成功

                Log.d("LOG",
                        "decode..DECODE_SUCCEEDED....");
                state = State.SUCCESS;
                manager.readQRSuccess((String) message.obj);
                break;
            case QRCodeManager.DECODE_FAILED:// 解码失败
                // 解码失败，则将状态设为PREVIEW ，再传送一次二维码数据解码的消息DECODE
                state = State.PREVIEW;
                manager.requestPreviewFrame(decodeThread.getHandler(), QRCodeManager.DECODE);
                break;
            default:
                break;
        }
    }

    public void quitSynchronously() {
        // DONE is set first so that an AUTO_FOCUS reply already in flight doesn't re-arm focus.
        // Pending messages are then removed and the decode thread is interrupted.
        state = State.DONE;
        removeMessages(QRCodeManager.DECODE_SUCCEEDED);
        removeMessages(QRCodeManager.DECODE_FAILED);
        removeMessages(QRCodeManager.DECODE);
        removeMessages(QRCodeManager.AUTO_FOCUS);
        decodeThread.interrupt();
    }

    /**
     * After a successful decode, go back to preview and request a new frame and focus.
     */
    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            manager.requestPreviewFrame(decodeThread.getHandler(), QRCodeManager.DECODE);
            manager.requestAutoFocus(this, QRCodeManager.AUTO_FOCUS);
        }
    }
}
