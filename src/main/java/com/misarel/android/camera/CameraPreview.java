/*
 * A SurfaceView that hands its surface to QRCodeManager.startPreview when the surface is created
 * and on every change. It draws two centred tips over the picture and sends the back key to
 * QRCodeManager.readQRCancel. It asks for focus once attached to a window, since key events only
 * reach a focused view.
 */
package com.misarel.android.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.misarel.android.qrcode.QRCodeManager;

/**
 * The camera's preview, laid over the game. It starts the preview once its surface exists,
 * shows the two tips over the picture and takes the focus, so that the back key cancels the scan.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final QRCodeManager mManager;
    private final String mTip1;
    private final String mTip2;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CameraPreview(Context context, QRCodeManager manager, String tip1, String tip2) {
        super(context);
        mManager = manager;
        mTip1 = tip1;
        mTip2 = tip2;
        mPaint.setColor(Color.WHITE);
        mPaint.setShadowLayer(4, 0, 0, Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 18 scaled by density, so the tip text keeps the same physical size across screens.
        mPaint.setTextSize(18 * getResources().getDisplayMetrics().density);
        // SurfaceView skips onDraw unless this is cleared, and the tips would not show.
        setWillNotDraw(false);
        setFocusable(true);
        // Focusable in touch mode too, so requestFocus succeeds on a touch screen.
        setFocusableInTouchMode(true);
        getHolder().addCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        // Tips sit one and a half text sizes above and below the middle. At text size 36 px on a
        // 1000 px view, the baselines fall at 446 and 554.
        float line = mPaint.getTextSize() * 1.5f;
        if (mTip1 != null) {
            canvas.drawText(mTip1, x, getHeight() / 2f - line, mPaint);
        }
        if (mTip2 != null) {
            canvas.drawText(mTip2, x, getHeight() / 2f + line, mPaint);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mManager.readQRCancel();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mManager.startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mManager.startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
