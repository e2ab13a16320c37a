/*
 * Detects shakes from the default accelerometer and forwards them to one SensorInterface listener;
 * it can also play a short vibration. The shared instance needs onCreate with the activity before
 * startListenerShake; until then sensorManager is null and starting returns without registering.
 * Readings are sampled at most once per UPTATE_INTERVAL_TIME milliseconds and compared with the
 * previous sample, and a large enough change per unit of time triggers the listener.
 */
package com.misarel.AndroidClover.share;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.misarel.AndroidClover.MainActivity;

public class SensorService implements SensorEventListener {
    private static SensorService instance;
    /**
     * Compared against the scaled change rate computed in onSensorChanged, not against a physical
     * unit.
     */
    private static final int SPEED_SHRESHOLD = 1000;
    private static final int UPTATE_INTERVAL_TIME = 70;// 传感器感应频率

    private SensorInterface sensorInterface;

    private MainActivity mainActivity;
    private Vibrator vibrator;

    private SensorManager sensorManager;
    private Sensor sensor;

    // 上一次检测时间
    private long lastUpdateTime;
    // 上一次检测时，加速度在x、y、z方向上的分量，用于和当前加速度比较求差。
    private float lastX, lastY, lastZ;

    public static SensorService getInstance() {
        if (SensorService.instance == null) {
            synchronized (SensorService.class) {
                SensorService.instance = new SensorService();
            }
        }
        return SensorService.instance;
    }

    public void onCreate(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.vibrator = (Vibrator) mainActivity.getSystemService(MainActivity.VIBRATOR_SERVICE);
        this.sensorManager = (SensorManager) mainActivity.getSystemService(MainActivity.SENSOR_SERVICE);
        if (this.sensorManager != null) {
            this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

    }


    /**
     * 手机振动
     */
    public void startVibrator() {
        if (this.vibrator == null) {
            return;
        }
        long[] pattern = {500, 200, 500, 200};
        // The first value is the wait before vibrating, then on and off times alternate: wait 500
        // ms, vibrate 200 ms, pause 500 ms, vibrate 200 ms.
        this.vibrator.vibrate(pattern, -1); // -1不重复
    }

    public void startListenerShake(SensorInterface listener) {
        if (this.sensorManager == null || listener == null) {
            return;
        }
        this.sensorInterface = listener;
        if (this.sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopListenerShake() {
        if (this.sensorManager == null) {
            return;
        }
        sensorManager.unregisterListener(this);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentUpdateTime = System.currentTimeMillis();
        // On the first event lastUpdateTime is 0, so the interval is the whole epoch time in
        // milliseconds. The change rate is then tiny, so no shake is reported.
        long updateTiem = (currentUpdateTime - this.lastUpdateTime);
        if (updateTiem < UPTATE_INTERVAL_TIME) {
            return;
        }
        this.lastUpdateTime = currentUpdateTime;
        float currentUpdateX = event.values[0];
        float currentUpdateY = event.values[1];
        float currentUpdateZ = event.values[2];
        // 计算加速度值
        float deltaX = currentUpdateX - lastX;
        float deltaY = currentUpdateY - lastY;
        float deltaZ = currentUpdateZ - lastZ;
        this.lastX = currentUpdateX;
        this.lastY = currentUpdateY;
        this.lastZ = currentUpdateZ;

        // Example: readings that change by a combined 8 m/s² over an 80 ms interval give 8 / 80 ×
        // 10000 = 1000, which just reaches the threshold. The same change over 160 ms gives 500
        // and is ignored.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / updateTiem * 10000;
        if (speed >= SPEED_SHRESHOLD) {
            if (this.sensorInterface != null) {
                // The listener gets the new raw readings, not the deltas.
                this.sensorInterface.onSensorChanged(currentUpdateX, currentUpdateY, currentUpdateZ);
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
