/*
 * Process-wide location source reached through getInstance: startTracking begins coarse network
 * updates and at once replays the last known network fix, and onLocationChanged records each fix
 * and forwards it to listener. The first fix handled while a listener is set also registers the
 * best enabled provider for finer updates, at most every 30 s or 10 m, but only when the listener
 * is a BaseFragment with a context and fine-location permission. started records that second
 * registration, and stopTracking clears it so a later fix can register again.
 */
package com.brarinex.slick;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.brarinex.slick.common.BaseFragment;

public class LocationTracker implements LocationListener {
    /**
     * Must be set before fixes arrive for them to be forwarded or to trigger the finer
     * registration; lastLocation is updated either way.
     */
    public LocationCallback listener;
    private LocationManager locationManager;
    private Location lastLocation;
    private boolean started = false;

    public static LocationTracker instance;
    public static void createInstance ( ) {
        instance = new LocationTracker();
    }
    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static LocationTracker getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Returns silently when fine-location permission is missing or no LocationManager is
     * available, so callers cannot tell whether tracking started.
     */
    public void startTracking (Activity activity) {
        //Acquire a reference to the system Location Manager
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // sanity check
        if (locationManager == null) {
            return;
        }
        // for start using low-accuracy
        Log.i("xxx", "To start, just use network lo-fi location");
        String provider = LocationManager.NETWORK_PROVIDER;
        // A minimum time and distance of 0 deliver network updates as often as the provider sends
        // them. stopTracking removes this registration and the best provider's.
        locationManager.requestLocationUpdates(provider, 0, 0, this);
        Location loc = locationManager.getLastKnownLocation(provider);
        // getLastKnownLocation may return null, which onLocationChanged ignores; a non-null fix
        // reaches the listener at once instead of waiting for the first update.
        onLocationChanged(loc);
    }

    public void stopTracking() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        started = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // set
            lastLocation = location;
            if (listener != null) {
                listener.onLocation(location);
                // this may be the first successful location
                if (started == false) {
                    // ok, start capturing GPS location
                    String provider = locationManager.getBestProvider(new Criteria(), true);
                    if (provider != null) {
                        // ok, start the updates
                        if (listener instanceof BaseFragment) {
                            Context context = ((BaseFragment) listener).getContext();
                            if (context != null) {
                                Log.i("xxx", "Now looking for finer location via GPS");
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    int minTimeMS = 30000;
                                    float minDistM = 10.0f;
                                    locationManager.requestLocationUpdates(provider, minTimeMS, minDistM, this);
                                    Log.i("xxx", "... done setting GPS mode and timing of updates");
                                    // Set only after the finer registration is made, so it happens
                                    // once until stopTracking resets the flag.
                                    started = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Left empty; status and provider changes do not alter tracking, and only onProviderEnabled
     * logs.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        Log.i("xxx", "onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
