package com.misarel.AndroidClover.share;

/**
 * Told of a shake with the accelerometer values. The game builds it as a proxy, so it stays an
 * interface.
 */
public interface SensorInterface {
    void onSensorChanged(float x, float y, float z);
}
