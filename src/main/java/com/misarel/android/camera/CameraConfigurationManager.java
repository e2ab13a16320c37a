/*
 * Sizes the camera preview in two calls: initFromCameraParameters picks and stores a preview size,
 * and setDesiredCameraParameters then applies it, with auto focus where supported and a rotation
 * for portrait. The second call reads the stored size, so it needs the first to have run.
 */
package com.misarel.android.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.List;

/**
 * Picks the camera's preview size and focus mode for the screen, and turns the preview to match
 * the screen's orientation.
 */
public final class CameraConfigurationManager {

    private static final String TAG = "QR_SCANNING";

    private final Context context;
    private Camera.Size cameraResolution;

    public CameraConfigurationManager(Context context) {
        this.context = context;
    }

    /**
     * Chooses, of the sizes the camera supports, the one nearest to the screen in area.
     */
    public void initFromCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Long arithmetic keeps the pixel counts and their differences from overflowing int.
        long screenArea = (long) metrics.widthPixels * metrics.heightPixels;
        cameraResolution = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // The strict comparison, starting from the current preview size, keeps the earlier
                // size on ties. For example, on a 1080x1920 screen (2,073,600 px), 1280x720 is
                // 1,152,000 away and 1920x1080 is 0 away, so 1920x1080 wins.
                if (Math.abs((long) size.width * size.height - screenArea)
                        < Math.abs((long) cameraResolution.width * cameraResolution.height - screenArea)) {
                    cameraResolution = size;
                }
            }
        }
        Log.i(TAG, "Camera resolution: " + cameraResolution.width + "x" + cameraResolution.height);
    }

    public void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(cameraResolution.width, cameraResolution.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        boolean portrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        // Portrait turns the preview 90 degrees; any other orientation leaves it unturned.
        camera.setDisplayOrientation(portrait ? 90 : 0);
    }
}
