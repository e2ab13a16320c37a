/*
 * Exercises QR scanning under Robolectric. A BaseActivity subclass forwards resume, pause and
 * album results to the QRCodeManager singleton, and a single back camera is installed in the
 * camera shadow. Each test clears the manager's static fields by reflection, so no scan or camera
 * carries over from an earlier test. A scan is started as Lua starts it, and the preview's surface
 * is created by hand to open the camera. Synthetic NV21 frames or picked album images are then fed
 * in, and tests poll for the result because decoding runs off the main thread and posts back.
 */
package com.misarel.android.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.misarel.android.BaseActivity;
import com.misarel.android.InvokeCallback;
import com.misarel.android.camera.CameraPreview;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class QRCodeManagerTest {

    /** The game activity as far as QR scanning goes: it forwards what MainActivity forwards. */
    public static class ScanActivity extends BaseActivity {
        @Override
        public void onResume() {
            super.onResume();
            QRCodeManager.get().onActivityResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            QRCodeManager.get().onActivityPause();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only request 10000, the code the album picker is started with, is handed to the
            // manager; every other result stays with BaseActivity.
            if (requestCode == 10000) {
                QRCodeManager.get().onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /** Plays the Lua callback: records each call and whether it ran on the (GL) main looper. */
    static class Recorder implements InvokeCallback {
        final List<String> calls = new ArrayList<>();

        private void add(String call) {
            // A call from any other thread throws here and is not recorded, so the test's later
            // check of the list fails.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            calls.add(call);
        }

        public void onSuccess(Object data) {
            add("success:" + data);
        }

        public void onError(int code, String message) {
            add("error:" + code + ":" + message);
        }

        public void onCancel() {
            add("cancel");
        }
    }

    private ActivityController<ScanActivity> controller;
    private ScanActivity activity;
    /**
     * JUnit builds a new test instance for each method, so every test starts with an empty
     * recorder.
     */
    private final Recorder lua = new Recorder();

    @Before
    public void setUp() throws Exception {
        // The manager singleton and its static camera live as long as the JVM. Both are cleared
        // before the activity is built, so that resuming it does not act on a scan left by another
        // test.
        setStatic("manager", null);
        setStatic("mCamera", null);
        // Exactly one camera, id 0, facing back, is known to the shadow; cameraErrors replaces it
        // to make opening fail.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        activity = controller.get();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = QRCodeManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Camera camera() throws Exception {
        Field field = QRCodeManager.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(null);
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the CameraPreview among the frame layout's direct children, or null once the scan
     * has removed it; finding two fails the test.
     */
    private CameraPreview preview() {
        FrameLayout frame = activity.getFrameLayout();
        CameraPreview found = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof CameraPreview) {
                assertTrue("one preview only", found == null);
                found = (CameraPreview) child;
            }
        }
        return found;
    }

    /** Starts a scan as Lua does; the device then creates the preview's surface. */
    private Camera startScan(InvokeCallback cb) throws Exception {
        QRCodeManager.startQRScanning(cb, "Scan the code", "Hold steady");
        // The preview is only attached once the main looper runs what startQRScanning posted.
        idleMain();
        return createSurface();
    }

    private Camera createSurface() throws Exception {
        CameraPreview preview = preview();
        assertNotNull(preview);
        // Robolectric never creates the surface on its own. Every registered callback is told
        // surfaceCreated, which is the step that opens the camera and starts its preview.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    private static BitMatrix qr(String text, int w, int h) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
    }

    /** An NV21 frame at the camera's preview size whose grey plane shows the text's code, or none. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // The buffer size follows NV21: w*h grey bytes, then w*h/2 chroma bytes left at zero. For
        // example, a 640x480 preview gives 640*480*3/2 = 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // The code is encoded as an h-by-h square so that it fits the frame height. A null text
        // leaves no matrix and gives an all-white grey plane.
        BitMatrix matrix = text == null ? null : qr(text, h, h);
        byte[] data = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // x < h keeps matrix.get inside the square's width. Set modules become 0 (black),
                // and everything else, including the strip to the right of the square, becomes
                // 255.
                data[y * w + x] = (byte) (matrix != null && x < h && matrix.get(x, y) ? 0 : 255);
            }
        }
        return data;
    }

    private void waitForLua() throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart (about 10 s), idling the main looper each round so
        // that posts from the decode thread are run. It returns as soon as one call is recorded
        // and leaves a timeout for the assertions to report.
        for (int i = 0; i < 1000 && lua.calls.isEmpty(); i++) {
            Thread.sleep(10);
            idleMain();
        }
    }

    private Looper decodeLooper() {
        // The decode thread's looper is reached through the manager's handler, so a test can run
        // pending decode work in place instead of waiting.
        return ((QRManagerHandler) QRCodeManager.get().getHandler()).decodeThread.getHandler().getLooper();
    }

    @Test
    public void scannedCodeReachesLuaAndEndsTheScan() throws Exception {
        Camera camera = startScan(lua);
        assertTrue(QRCodeManager.getQRScanning());
        // Drawing the preview records its text on the canvas shadow: first the title, then the
        // tips passed to startQRScanning.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        preview().draw(canvas);
        assertEquals("Scan the code", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertEquals("Hold steady", shadowOf(canvas).getDrawnTextEvent(1).text);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // The frame reaches the camera's preview callback just as a device frame would. The result
        // is awaited because decoding continues on the decode thread.
        shadowOf(camera).invokePreviewCallback(frame(camera, "clover://gift/42"));
        waitForLua();

        assertEquals(List.of("success:clover://gift/42"), lua.calls);
        // A successful decode removes the preview, releases the camera and clears the scanning
        // flag, all before the test looks.
        assertEquals(null, preview());
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(QRCodeManager.getQRScanning());
    }

    @Test
    public void frameWithoutCodeAsksForTheNext() throws Exception {
        Camera camera = startScan(lua);
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        // Idling the decode looper runs the failed decode now. The main looper then runs what it
        // posted, which must not be a Lua call, and the scan stays open for the next frame.
        shadowOf(decodeLooper()).idle();
        idleMain();
        assertTrue(lua.calls.isEmpty());
        assertTrue(QRCodeManager.getQRScanning());

        shadowOf(camera).invokePreviewCallback(frame(camera, "second frame"));
        waitForLua();
        assertEquals(List.of("success:second frame"), lua.calls);
    }

    @Test
    public void cameraErrors() throws Exception {
        // With no camera info at all the manager reports error 2 with the message asserted below.
        // The later attempt gets a camera under id 1 that fails while opening, and that ends in
        // error 3. Neither attempt leaves a preview or a running scan.
        ShadowCamera.clearCameraInfo();
        QRCodeManager.startQRScanning(lua, "a", "b");
        idleMain();
        // A camera that fails as it is opened (the shadow fails on its info, not in open).
        Camera.CameraInfo other = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(1, other);
        QRCodeManager.startQRScanning(lua, "a", "b");
        idleMain();

        assertEquals(2, lua.calls.size());
        assertEquals("error:2:[error]no camera!!!", lua.calls.get(0));
        assertTrue(lua.calls.get(1).startsWith("error:3:"));
        assertEquals(null, preview());
        assertFalse(QRCodeManager.getQRScanning());
    }

    @Test
    public void secondStartKeepsTheFirst() throws Exception {
        Camera camera = startScan(lua);
        Recorder second = new Recorder();
        // A start while a scan runs is ignored. The first preview stays and the second recorder
        // never hears anything.
        QRCodeManager.startQRScanning(second, "other", "tips");
        idleMain();
        assertNotNull(preview());

        shadowOf(camera).invokePreviewCallback(frame(camera, "first"));
        waitForLua();
        assertEquals(List.of("success:first"), lua.calls);
        assertTrue(second.calls.isEmpty());
    }

    @Test
    public void backKeyCancelsTheScan() throws Exception {
        Camera camera = startScan(lua);
        idleMain();
        // Both halves of the back key are sent. The scan takes the key, so Lua gets a cancel and
        // the activity is not finished.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleMain();

        assertEquals(List.of("cancel"), lua.calls);
        assertEquals(null, preview());
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseEndsTheScanAndResumeReopensIt() throws Exception {
        Camera camera = startScan(lua);
        // Pausing tears down the preview and camera but keeps the callback. Nothing is reported,
        // and resume attaches a new preview whose surface opens a fresh camera.
        controller.pause();
        assertEquals(null, preview());
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(QRCodeManager.getQRScanning());

        controller.resume();
        assertTrue(lua.calls.isEmpty());
        Camera reopened = createSurface();
        shadowOf(reopened).invokePreviewCallback(frame(reopened, "after resume"));
        waitForLua();
        assertEquals(List.of("success:after resume"), lua.calls);
    }

    /** During a scan Lua opens the album; the picked image shows the matrix in ink on paper. */
    private void pickFromAlbum(BitMatrix matrix, int ink, int paper) throws Exception {
        // The image is 500 by 500, the same size the matrix is encoded at, so matrix.get stays in
        // bounds.
        BufferedImage image = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 500; y++) {
            for (int x = 0; x < 500; x++) {
                image.setRGB(x, y, matrix != null && matrix.get(x, y) ? ink : paper);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        pickFromAlbum(png.toByteArray());
    }

    /** During a scan Lua opens the album, and the user picks a file with these bytes. */
    private void pickFromAlbum(byte[] file) throws Exception {
        startScan(lua);
        // Opening the album starts ACTION_GET_CONTENT for request 10000. The activity is then
        // paused, as it would be behind the picker.
        QRCodeManager.get().readFromPhotoAlbum();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(10000, picker.requestCode);
        controller.pause();

        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The chosen content URI is backed by the file's bytes. The result is delivered before
        // resume, which is the platform's order, so onActivityResult forwards it while the
        // activity is still paused.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(file));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        waitForLua();
        // Success and failure alike end the scan.
        assertFalse(QRCodeManager.getQRScanning());
    }

    @Test
    public void albumImageWithCodeGivesTheText() throws Exception {
        // Blue on red: dark on light only when red and blue are weighed right.
        pickFromAlbum(qr("album gift", 500, 500), 0x0000FF, 0xFF0000);
        assertEquals(List.of("success:album gift"), lua.calls);

        // The album's return was handled once: a resume with no scan opens nothing,
        // and a later scan paused and resumed reopens the camera.
        controller.pause().resume();
        assertEquals(null, preview());
        lua.calls.clear();
        // Starting a new scan after the album result shows that the manager accepts a fresh start
        // once the album read has finished.
        startScan(lua);
        controller.pause().resume();
        Camera reopened = createSurface();
        shadowOf(reopened).invokePreviewCallback(frame(reopened, "after album"));
        waitForLua();
        assertEquals(List.of("success:after album"), lua.calls);
    }

    @Test
    public void albumImageWithoutCodeFails() throws Exception {
        pickFromAlbum(null, 0, 0xFFFFFF);
        assertEquals(List.of("error:1:read from album fail"), lua.calls);

        // A picked file that is no image ends the scan the same way (decoded as on a device: no bitmap).
        lua.calls.clear();
        // This static shadow setting makes BitmapFactory give no bitmap for bytes it cannot
        // decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pickFromAlbum("plain text".getBytes());
        assertEquals(List.of("error:1:read from album fail"), lua.calls);
    }
}
