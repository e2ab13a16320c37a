/*
 * Runs QR scanning from the camera or from an album image and reports the outcome to one
 * InvokeCallback on the GL thread. startQRScanning, on the UI thread, fills the lazily created
 * singleton and opens the back camera. startPreview then attaches the surface and creates a
 * QRManagerHandler, which keeps requesting one-shot frames and autofocus until DecodeHandler
 * reports a result. Success, error and cancel all end in endReadQR, which releases the static
 * camera, stops the handler and removes the preview view. onActivityResult decodes a picked image
 * off the main thread.
 */
package com.misarel.android.qrcode;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.misarel.android.BaseActivity;
import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.camera.CameraConfigurationManager;
import com.misarel.android.camera.CameraPreview;
import com.misarel.android.utils.CloverRequestCode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import org.cocos2dx.lib.Cocos2dxActivity;

public class QRCodeManager {

    /**
     * These are the Message.what values shared with QRManagerHandler and DecodeHandler, so they
     * must stay distinct.
     */
    public static final int DECODE_FAILED = 1;// 解码失败
    public static final int DECODE_SUCCEEDED = 2; // 解码成功
    public static final int DECODE_CANCEL = 3;
    public static final int AUTO_FOCUS = 4; // 自动对焦
    public static final int RESTART_PREVIEW = 5; // 重新开始预览
    public static final int DECODE = 6; // 开始解码
    public static final int QUIT = 7; // 停止解码

    static {
        // Runs in the static initializer, so the library loads once, when QRCodeManager is first
        // initialized.
        System.loadLibrary("iconv");
    }

    private CameraPreview mPreview;
    private CameraConfigurationManager configManager;

    /**
     * Process-wide instance created by get(). It keeps the activity it was built with.
     */
    private static QRCodeManager manager = null;
    private QRManagerHandler handler;
    private InvokeCallback mLuaCallback;
    private String mTip1;
    private String mTip2;

    private BaseActivity mContext;
    private final PreviewCallback previewCallback;
    private final AutoFocusCallback autoFocusCallback;

    /**
     * Gates requestPreviewFrame and requestAutoFocus. endReadQR sets it false, so late requests
     * from the handler after teardown do nothing.
     */
    private boolean previewing = true;

    /**
     * These two flags coordinate pause and resume with album picking. Every resume that finds no
     * open camera clears both.
     */
    private boolean pausedWhileScanning = false;
    private boolean isReadFromAlbumComplete = false;

    public QRCodeManager(Context context) {
        // The context must be a BaseActivity, since getFrameLayout and startActivityForResult are
        // called on it; any other type throws ClassCastException here.
        mContext = (BaseActivity) context;
        previewCallback = new PreviewCallback(true);
        autoFocusCallback = new AutoFocusCallback();
    }

    private static String TAG = "QR_SCANNING";
    /**
     * Static, so the camera is shared by all instances. A non-null value means a scan is active,
     * and it blocks a second start.
     */
    private static Camera mCamera = null;

    /**
     * Start scan QR Code
     */
    public static void startQRScanning(final InvokeCallback cb, final String tip1, final String tip2) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCamera != null) {
                    Log.i(TAG, "camera already init....");
                    return;
                }

                QRCodeManager qRCodeManager = QRCodeManager.get();
                qRCodeManager.setLuaCallback(cb);
                qRCodeManager.setTips(tip1, tip2);
                qRCodeManager.initCameraPreview(tip1, tip2);
            }
        });
    }

    /**
     * Created on the first call and then reused, so each new scan overwrites the previous callback
     * and tips.
     */
    public static QRCodeManager get() {
        if (manager == null) {
            manager = new QRCodeManager(MainActivityHolder.ACTIVITY);
        }
        return manager;
    }

    /**
     * True while the static camera is held, from a successful open until endReadQR.
     */
    public static boolean getQRScanning() {
        return mCamera != null;
    }

    /**
     * Tears the scan down on pause and sets pausedWhileScanning so that resume can reopen the camera.
     */
    public void onActivityPause() {
        // Only acts while a scan is open, so a pause without a scan leaves pausedWhileScanning
        // false and the next resume reopens nothing.
        if (mCamera == null) {
            return;
        }
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        endReadQR();
        pausedWhileScanning = true;
    }

    public void onActivityResume() {
        // A camera that is still open means nothing was torn down, so the flags are left as they
        // are.
        if (mCamera != null) {
            Log.i(TAG, "camera already init....");
            return;
        }
        // Android delivers onActivityResult before onResume, so a picked album image sets
        // isReadFromAlbumComplete first and the camera stays closed. A cancelled pick reopens it.
        // Either way this resume handles the pause and the album's return once.
        if (pausedWhileScanning && !isReadFromAlbumComplete) {
            get().initCameraPreview(mTip1, mTip2);
        }
        pausedWhileScanning = false;
        isReadFromAlbumComplete = false;
    }

    public void setTips(String tip1, String tip2) {
        mTip1 = tip1;
        mTip2 = tip2;
    }

    public void setLuaCallback(InvokeCallback cb) {
        mLuaCallback = cb;
    }

    public void initCameraPreview(String t1, String t2) {
        // getCameraInstance reports its own failures through readQRError, so a null here only
        // needs to return.
        Camera camera = getCameraInstance();
        if (camera == null) {
            return;
        }
        configManager = new CameraConfigurationManager(Cocos2dxActivity.getContext());
        mPreview = new CameraPreview(Cocos2dxActivity.getContext(), this, t1, t2);
        // Adding this view to the activity's frame layout shows the preview; endReadQR removes the
        // same view.
        mContext.getFrameLayout().addView(mPreview);
    }

    public Handler getHandler() {
        return handler;
    }

    public void startPreview(SurfaceHolder holder) {
        // Stops any running preview and moves it onto the given surface, applying configManager's
        // settings before starting it again. An IOException is only logged, and the handler is
        // still created afterwards.
        previewing = true;
        Camera camera = mCamera;

        if (camera != null) {
            camera.stopPreview();
            try {
                camera.setPreviewDisplay(holder);
                configManager.initFromCameraParameters(camera);
                configManager.setDesiredCameraParameters(camera);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reusing an existing handler keeps a repeated call from starting a second decode
            // thread.
            if (handler == null) {
                handler = new QRManagerHandler(this);
            }

        }
    }

    /**
     * The camera delivers one frame per request, so QRManagerHandler must ask again after each
     * failed decode.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        if (mCamera != null && previewing) {
            previewCallback.setHandler(handler, message);
            mCamera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Skipped once endReadQR has cleared previewing or released the camera.
     */
    public void requestAutoFocus(Handler handler, int message) {
        if (mCamera != null && previewing) {
            autoFocusCallback.setHandler(handler, message);
            mCamera.autoFocus(autoFocusCallback);
        }
    }

    public void endReadQR() {
        // The camera is released first and previewing is cleared, then the handler is stopped and
        // the view is removed.
        releaseCamera();
        previewing = false;

        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }

        if (mPreview != null) {
            mContext.getFrameLayout().removeView(mPreview);
            mPreview = null;
        }
    }

    /**
     * The back key ends the scan on the UI thread without calling the callback; readQRCancel is
     * the path that reports a cancel.
     */
    public void onKeyBackClicked() {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                get().endReadQR();
            }
        });
    }

    /**
     * Reads a private boolean field named mHasPermission from the camera object by reflection.
     * When the field is absent or unreadable, the camera counts as permitted.
     */
    public boolean hasVivoPermission(Camera camera) {
        try {
            Field field = camera.getClass().getDeclaredField("mHasPermission");
            field.setAccessible(true);
            return field.getBoolean(camera);
        } catch (Exception e) {
            return true;
        }
    }

    public Camera getCameraInstance() {
        if (mCamera != null) {
            return mCamera;
        }
        Camera camera = null;
        // Opens the first back-facing camera by index; with cameras [front, back] it opens index
        // 1, and with none facing back it opens index 0. Error code 2 means no camera, 3 means
        // opening threw, and 1 means any later failure.
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount == 0) {
            readQRError(2, "[error]no camera!!!");
            return camera;
        }
        try {
            int index = 0;
            while (index < cameraCount) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
                index++;
            }
            if (index < cameraCount) {
                Log.i(TAG, "Opening camera #" + index);
                camera = Camera.open(index);
            } else {
                Log.i(TAG, "No camera facing back; returning camera #0");
                camera = Camera.open(0);
            }

        } catch (Exception e) {
            Log.i(TAG, "open camera error: "+ e.getMessage());
            readQRError(3, e.getMessage());
            return camera;
        }
        if (camera != null) {
            Log.i(TAG, "init camera succeed!!!");
        } else {
            readQRError(1, "init camera error!!!");
        }
        try {
            // Probe whether the camera is actually usable
            camera.getParameters();
        }catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            readQRError(1, "init camera error!!!");
            return null;
        }

        if (!hasVivoPermission(camera)) {
            camera.release();
            readQRError(1, "init camera error!!!");
            return null;
        }
        // Only a camera that passed both checks is stored in the static field.
        mCamera = camera;
        return camera;
    }

    private static void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public void readFromPhotoAlbum() {
        // The picker is started with this request code. onActivityResult here checks only for
        // RESULT_OK, not for the code.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*"); // 开启Pictures画面Type设定为image
        intent.putExtra("return-data", true); // 使用Intent.ACTION_GET_CONTENT为action才调用之
        mContext.startActivityForResult(intent, CloverRequestCode.SelectImageFromPhotoAlum);
    }

    /**
     * Fills a width*height luma plane, followed by a half-height area where each 2x2 pixel block
     * stores one U byte and one V byte side by side. For 640x640 the array is 409600 + 204800 =
     * 614400 bytes.
     */
    private byte[] rgb2YCbCr420(int[] pixels, int width, int height) {
        int len = width * height;
        byte[] yuv = new byte[len * 3 / 2];
        int y, u, v;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int rgb = pixels[i * width + j] & 0x00FFFFFF;
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // Y is clamped to 16..255, and U and V to 0..255, before the byte cast.
                y = y < 16 ? 16 : (y > 255 ? 255 : y);
                u = u < 0 ? 0 : (u > 255 ? 255 : u);
                v = v < 0 ? 0 : (v > 255 ? 255 : v);

                yuv[i * width + j] = (byte) y;
                // Rows i and i+1 share row i>>1 and columns j and j+1 share j&~1, so later pixels
                // overwrite earlier ones and the block's last pixel wins. With width 640, pixel
                // i=3, j=5 writes U at len+644 and V at len+645.
                yuv[len + ((i >> 1) * width + (j & ~1))] = (byte) u;
                yuv[len + ((i >> 1) * width + (j & ~1)) + 1] = (byte) v;

            }
        }
        return yuv;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            isReadFromAlbumComplete = true;
            new AsyncTask<Uri, Object, Object>() {

                // Written in doInBackground and read in onPostExecute on the main thread;
                // AsyncTask makes the background write visible there.
                private String qrcode;

                @Override
                protected Object doInBackground(Uri... params) {
                    ContentResolver resolver = mContext.getContentResolver();

                    Uri originalUri = params[0];
                    try {
                        InputStream in = resolver.openInputStream(originalUri);
                        Bitmap originalBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        if (originalBitmap == null) {
                            // Not an image: no code, as when nothing is found.
                            return null;
                        }
                        // Scaled to 640x640 without keeping the aspect ratio, so the pixel count
                        // is always 409600 whatever the source size.
                        Bitmap photo = Bitmap.createScaledBitmap(originalBitmap, 640, 640, false);
                        int[] pixels = new int[photo.getWidth() * photo.getHeight()];
                        photo.getPixels(pixels, 0, photo.getWidth(), 0, 0, photo.getWidth(),
                                photo.getHeight());
                        byte[] rawData = rgb2YCbCr420(pixels, photo.getWidth(), photo.getHeight());
                        net.sourceforge.zbar.Image barcode = new net.sourceforge.zbar.Image(
                                photo.getWidth(), photo.getHeight(), "Y800");
                        barcode.setData(rawData);
                        ImageScanner scanner = new ImageScanner();
                        scanner.setConfig(0, 0, 1);
                        // A non-zero result means at least one symbol was found, and only the
                        // first one's text is kept.
                        int result = scanner.scanImage(barcode);
                        if (result != 0) {
                            for (Symbol sym : scanner.getResults()) {
                                qrcode = sym.getData();
                                Log.i(TAG, "qrcode:" + sym.getData());
                                break;
                            }
                        }
                    } catch (IOException e) {
                        Log.e("Exception", e.getMessage(), e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // A null qrcode means nothing was found, or the file was missing or not an
                    // image. All cases report error code 1.
                    if (qrcode != null) {
                        QRCodeManager.get().readQRSuccess(qrcode);
                    } else {
                        Log.i(TAG, "qr code fail!!");
                        QRCodeManager.get().readQRError(1, "read from album fail");
                    }
                }
            }.execute(data.getData());
        }
    }

    /**
     * The callback is posted to the GL thread, but endReadQR runs at once on the calling thread,
     * so teardown does not wait for the callback. readQRCancel and readQRSuccess follow the same
     * order.
     */
    public void readQRError(final int code, final String msg) {
        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
            public void run() {
                Log.i(TAG, "qr code error!!");
                if (mLuaCallback != null) {
                    mLuaCallback.onError(code, msg);
                }
            }
        });
        this.endReadQR();
    }

    public void readQRCancel() {
        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
            public void run() {
                Log.i(TAG, "qr code cancel!!");
                if (mLuaCallback != null) {
                    mLuaCallback.onCancel();
                }
            }
        });
        this.endReadQR();
    }

    /**
     * Called by QRManagerHandler on a decode success and by the album task's onPostExecute; obj is
     * the decoded text.
     */
    public void readQRSuccess(final Object obj) {
        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
            public void run() {
                Log.i(TAG, "qr code success!!");
                if (mLuaCallback != null) {
                    mLuaCallback.onSuccess(obj);
                }
            }
        });
        this.endReadQR();
    }
}
