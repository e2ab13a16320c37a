/*
 * Keeps one shared object that picks a location provider, caches the last known longitude and
 * latitude, and forwards fixes to a LocationInterface. onCreate must run first to store the
 * activity and the LocationManager. requestLocationUpdate then stores the receiver and posts a
 * message to MainActivity's handler, while requestLocationUpdate_UI does the actual registration.
 * onPause removes the listener and onResume registers it again once a receiver exists. Provider
 * status changes rerun updateProvider, which refreshes the provider and the cached coordinates but
 * does not re-register the listener.
 */
package com.misarel.AndroidClover.share;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.misarel.AndroidClover.MainActivity;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LocationService {
    private static LocationService instance;
    private Location location;
    private LocationInterface locationInterface;
    private LocationManager locationManager;
    private Activity activity;
    private String provider;
    private double longitude;
    private double latitude;
    /**
     * Each non-null fix updates the cached coordinates before they are passed on to the receiver
     * stored by requestLocationUpdate.
     */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                locationInterface.onLocationChanged(longitude, latitude);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.d("animal", "onStatusChanged");
            updateProvider();
        }

        @Override
        public void onProviderEnabled(String s) {
            Log.d("animal", "onProviderEnabled");
            updateProvider();
        }

        @Override
        public void onProviderDisabled(String s) {
            Log.d("animal", "onProviderDisabled");
            updateProvider();
        }
    };

    /**
     * The null test sits outside the synchronized block, which wraps only the construction.
     */
    public static LocationService getInstance() {
        if (instance == null) {
            synchronized (LocationService.class) {
                instance = new LocationService();
            }
        }
        return instance;
    }

    /**
     * The stored activity is later cast to MainActivity by requestLocationUpdate, so the activity
     * passed here must be one.
     */
    public void onCreate(Cocos2dxActivity activity) {
        this.activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            updateProvider();
        }
    }

    /**
     * Registration is not done on the calling thread. A MSG_REQUEST_LOCATION message goes to
     * MainActivity's handler instead.
     */
    public void requestLocationUpdate(LocationInterface locationInterface) {
        this.locationInterface = locationInterface;
        // Requires onCreate to have run first; until then activity is null.
        MainActivity mainActivity = (MainActivity) activity;
        Message message = new Message();
        message.what = MainActivity.MSG_REQUEST_LOCATION;
        mainActivity.handler.sendMessage(message);
    }

    public void requestLocationUpdate_UI() {
        if (locationManager != null) {
            try {
                // Asks for fixes at most every 2000 ms with a minimum distance of 0 metres. A null
                // provider, left when neither GPS nor network was enabled, makes the call throw
                // IllegalArgumentException. A missing location permission throws
                // SecurityException, which the RuntimeException branch catches. Both are only
                // printed.
                locationManager.requestLocationUpdates(provider, 2000, 0, locationListener);
            } catch (IllegalArgumentException e) {
                System.out.print(e.getMessage());
            } catch (java.lang.RuntimeException e) {
                System.out.print(e.getMessage());
            }
        }
    }

    /**
     * Updates stop while the activity is paused, and onResume starts them again once
     * requestLocationUpdate has asked for them.
     */
    public void onPause() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void onResume() {
        // Registration resumes only after a receiver was given, so a resume before any request
        // registers nothing.
        if (locationInterface != null) {
            requestLocationUpdate_UI();
        }
    }

    public double getLongtide() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Any exception from the query counts as disabled, as does a missing LocationManager.
     */
    public boolean isGPSEnabled() {
        if (locationManager == null) {
            return false;
        } else {
            try {
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }catch (Exception e){
                System.out.print(e.getMessage());
            }
        }
        return false;
    }

    public boolean isNETEnabled() {
        if (locationManager == null) {
            return false;
        } else {
            try {
                return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }catch (Exception e){
                System.out.print(e.getMessage());
            }
        }
        return false;
    }

    /**
     * Prefers GPS. If GPS is on but has no last fix and the network provider is on, network is
     * chosen instead; if only network is on, network is used. When neither is on, provider keeps
     * its previous value, and while that is still null nothing more is read.
     */
    public void updateProvider() {
        if (locationManager != null) {
            boolean isGPSEnabled = isGPSEnabled();
            boolean isNETEnabled = isNETEnabled();

            if (isGPSEnabled) {
                provider = LocationManager.GPS_PROVIDER;
                try{
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }catch (SecurityException e){
                    System.out.print(e.getMessage());
                }
                if (location == null) {
                    if (isNETEnabled) {
                        provider = LocationManager.NETWORK_PROVIDER;
                    }
                }
            } else if (isNETEnabled) {
                provider = LocationManager.NETWORK_PROVIDER;
            }

            if (provider != null) {
                try{
                    // Reads the chosen provider's last fix. A null fix leaves the cached longitude
                    // and latitude as they were.
                    location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                    }
                }catch (SecurityException e){
                    System.out.print(e.getMessage());
                }catch (IllegalArgumentException e){
                    System.out.print(e.getMessage());
                }


            }
        }

    }
}
