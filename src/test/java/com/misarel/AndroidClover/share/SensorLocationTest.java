/*
 * Tests SensorService and LocationService against Robolectric's sensor, vibrator and location
 * shadows, with the game screen launched. Shake samples reach the SensorInterface only when they
 * are strong enough and arrive at least 70 ms apart, stopping the shake removes the listener, and
 * startVibrator plays a fixed pattern. LocationService reads the last known fix and prefers GPS
 * over network. It passes updates to a LocationInterface only while the activity is resumed, and
 * it must start even when the system refuses the last fix. setUp stubs /restapi.php on a
 * LocalServer and resets the environment, and heard collects listener output for both kinds of
 * test.
 */
package com.misarel.AndroidClover.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;

import com.misarel.AndroidClover.MainActivity;
import com.misarel.gsp.android.TestEnvironment;
import com.misarel.testutil.GameScreen;
import com.misarel.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorLocationTest {
    private LocalServer server;
    private Application app;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.answer("/restapi.php", 200, "ok");
        app = RuntimeEnvironment.getApplication();
        TestEnvironment.fresh();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void strongShakesReachTheListenerAndTheDeviceVibrates() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer with the shadow sensor manager so the service has one to
        // listen to.
        shadowOf(sensors).addSensor(accelerometer);
        GameScreen.launch(null);
        SensorService.getInstance().startListenerShake(new SensorInterface() {
            @Override
            public void onSensorChanged(float x, float y, float z) {
                heard.add(x + "," + y + "," + z);
            }
        });

        // Three samples: a resting 9.8 on z, a small 0.5 change on x, and a jolt of 80 on x. Only
        // the jolt may reach the listener.
        for (float[] values : new float[][] {{0, 0, 9.8f}, {0.5f, 0, 9.8f}, {80, 0, 9.8f}}) {
            // Samples less than 70 ms apart are dropped; the service reads the wall clock.
            Thread.sleep(100);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        // The listener gets the raw floats, so 80 is recorded as "80.0".
        assertEquals(List.of("80.0,0.0,9.8"), heard);

        SensorService.getInstance().stopListenerShake();
        // Stopping unregisters the service from the sensor manager, leaving no listeners behind.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        SensorService.getInstance().startVibrator();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator shadow keeps the last pattern passed to it, in milliseconds.
        assertArrayEquals(new long[] {500, 200, 500, 200}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void locationUpdatesReachTheListener() throws Exception {
        // Both location permissions are granted here, unlike the refusing-manager test further
        // down.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 35.0, 139.0));
        ActivityController<MainActivity> screen = GameScreen.launch(null);
        LocationService service = LocationService.getInstance();
        // No update has arrived yet, so getLongtide returns the last known GPS fix's longitude,
        // 139.0.
        assertEquals(139.0, service.getLongtide(), 0);

        service.requestLocationUpdate(new LocationInterface() {
            @Override
            public void onLocationChanged(double longitude, double latitude) {
                // The listener takes longitude first, so the fix at latitude 51.5, longitude -0.12
                // is recorded as "-0.12,51.5".
                heard.add(longitude + "," + latitude);
            }
        });
        // Idling runs the pending main-looper work before the first fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.5, -0.12));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-0.12,51.5"), heard);

        // While the game is paused no update arrives; they come again once it resumes. (The fixes
        // are 3 s apart, as updates were asked for every 2 s.)
        screen.pause();
        Location later = fix(LocationManager.GPS_PROVIDER, 40.4, -3.7);
        // New Location objects have an elapsed realtime of 0, so this fix is 3 s after the first
        // and only the pause can hold it back.
        later.setElapsedRealtimeNanos(3_000_000_000L);
        locations.simulateLocation(later);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-0.12,51.5"), heard);
        screen.resume();
        later = fix(LocationManager.GPS_PROVIDER, 52.5, 13.4);
        // At 6 s this fix is 3 s after the paused one, so it passes the 2 s interval once the game
        // has resumed.
        later.setElapsedRealtimeNanos(6_000_000_000L);
        locations.simulateLocation(later);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-0.12,51.5", "13.4,52.5"), heard);
    }

    @Test
    public void withoutLocationPermissionTheServiceStillStarts() throws Exception {
        // Android refuses the last fix to an app without the permission (Robolectric's manager
        // does not ask for it), while GPS is on.
        MainActivity game = GameScreen.launch(null).get();
        // Overrides only isProviderEnabled and getLastKnownLocation; any other call goes to the
        // default ILocationManager stub.
        LocationManager refusing = new LocationManager(game, new ILocationManager.Default()) {
            @Override
            public boolean isProviderEnabled(String provider) {
                return true;
            }

            @Override
            public Location getLastKnownLocation(String provider) {
                throw new SecurityException("no location permission");
            }
        };
        ShadowContextImpl context = Shadow.extract(game.getBaseContext());
        // Set on the activity's base context, so a service created with this activity gets the
        // refusing manager.
        context.setSystemService(Context.LOCATION_SERVICE, refusing);
        LocationService.getInstance().onCreate(game);
        // There are no assertions: the test passes if onCreate and updateProvider return without
        // throwing.
        LocationService.getInstance().updateProvider();
    }

    @Test
    public void networkIsUsedWhenGpsHasNoFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only the network provider has a last fix, so both readings come from it while GPS has
        // none.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 48.8, 2.35));
        GameScreen.launch(null);
        LocationService service = LocationService.getInstance();
        assertEquals(2.35, service.getLongtide(), 0);
        assertEquals(48.8, service.getLatitude(), 0);

        // With a GPS fix, GPS wins.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 35.0, 139.0));
        // updateProvider reads the fixes again, and the GPS longitude 139.0 now replaces the
        // network's 2.35.
        service.updateProvider();
        assertEquals(139.0, service.getLongtide(), 0);
    }

    /**
     * Takes latitude before longitude, the reverse of the listener's order. The time is set to
     * now, and elapsed realtime stays at its default unless the caller sets it.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
