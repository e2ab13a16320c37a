package com.misarel.android.qrcode;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * The decode thread: a looper thread whose DecodeHandler decodes the preview frames off the UI
 * thread.
 */
final class QRDecodeThread extends Thread {

    private final QRCodeManager manager;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    QRDecodeThread(QRCodeManager manager) {
        this.manager = manager;
    }

    /**
     * Waits until the thread's looper and handler exist.
     */
    Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(manager);
        handlerInitLatch.countDown();
        Looper.loop();
    }

    /**
     * Interrupting the thread also stops its looper, which a plain interrupt does not wake.
     */
    @Override
    public void interrupt() {
        getHandler().sendEmptyMessage(QRCodeManager.QUIT);
        super.interrupt();
    }
}
