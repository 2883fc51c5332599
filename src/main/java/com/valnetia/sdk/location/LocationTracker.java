/*
 * Keeps continuous location updates running and hands each fix to RoamLocationManager.
 * startTracking picks fused high-accuracy updates when Play services are available and platform
 * GPS updates otherwise, both at the given interval. Each fix passes the mock check before it is
 * recorded, and a WrappedException from recording is ignored, so one bad fix does not stop the
 * stream. stopUpdates removes whichever source was registered.
 */
package com.valnetia.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.DistanceFilters.ActivityType;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.tracking.RoamLocationManager;
import com.valnetia.sdk.utils.LocationUtils;

/**
 * Process-wide singleton for continuous tracking. Every accepted fix is recorded through
 * RoamLocationManager as ActivityType.STOP.
 */
public class LocationTracker {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static LocationTracker instance;

    /**
     * Set only on the GPS path, so stopUpdates checks it for null.
     */
    private LocationManager gpsManager;

    private Context context;

    private TrackingSettings settings;

    private RoamLocationManager trackingController;

    /**
     * Set only on the fused path; stopUpdates removes fusedCallback from it when it is present.
     */
    private FusedLocationProviderClient fusedClient;

    private LocationTracker(Context context) {
        // Keeps the application context, so the long-lived instance does not hold on to the
        // caller's context; settings and the controller receive the context as it was passed.
        this.context = context.getApplicationContext();

        this.settings = TrackingSettings.getInstance(context);

        this.trackingController = new RoamLocationManager(context);
    }

    /**
     * The context passed on the first call builds the instance and later contexts are ignored;
     * synchronized so that two concurrent first calls still create only one.
     */
    public static synchronized LocationTracker getInstance(Context context) {

        if (instance == null) {

            instance = new LocationTracker(context);
        }

        return instance;
    }

    private void dispatchLocation(Location location) {
        try {

            trackingController.recordLocation(location, ActivityType.STOP);

        } catch (WrappedException e) {
            // Ignore
        }
    }

    private LocationCallback fusedCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // There can be more than one location in a result

            for (Location location : locationResult.getLocations()) {

                // Accepts a fix when it is not mocked or when mocks are allowed; a rejected fix is
                // dropped without any report.
                if ((LocationUtils.isMockLocation(context, location) && settings.isMock())
                    || !LocationUtils.isMockLocation(context, location)) {

                    dispatchLocation(location);
                }
            }
        }
    };

    /**
     * Without permission this returns without registering anything and without reporting an error.
     */
    private void requestFusedUpdates(int intervalSeconds) {

        if (!LocationUtils.hasLocationPermission(context)) {

            return;
        }

        // Create the location request
        LocationRequest request = new LocationRequest();

        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Creates an update request that updates every intervalSeconds
        request.setInterval(intervalSeconds * 1000);

        request.setFastestInterval(intervalSeconds * 1000);

        // Request for location updates
        fusedClient = LocationServices.getFusedLocationProviderClient(context);

        // Callbacks run on the main looper, so recording happens on the main thread.
        fusedClient.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper());
    }

    private LocationListener gpsListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }

        @Override
        public void onLocationChanged(Location location) {

            if ((LocationUtils.isMockLocation(context, location) && settings.isMock())
                    || !LocationUtils.isMockLocation(context, location)) {

                dispatchLocation(location);
            }
        }
    };

    private void requestGpsUpdates(int intervalSeconds) {

        if (!LocationUtils.hasLocationPermission(context)) {

            return;
        }

        String provider = LocationManager.GPS_PROVIDER;

        // Request for location updates
        gpsManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Uses the interval as the minimum time between updates in milliseconds, with no minimum
        // distance.
        gpsManager.requestLocationUpdates(provider, intervalSeconds * 1000, 0, gpsListener, Looper.getMainLooper());
    }

    /**
     * A source that was never started is skipped, so this can be called before startTracking.
     */
    public void stopUpdates() {

        // Stop the gpsManager from sending updates
        if (gpsManager != null) {

            gpsManager.removeUpdates(gpsListener);
        }

        // Stop the fused location client
        if (fusedClient != null) {

            fusedClient.removeLocationUpdates(fusedCallback);
        }
    }

    public void startTracking(int intervalSeconds) {

        // Prefer using a fused client, if one is available
        if (LocationUtils.isGooglePlayServicesAvailable(context)) {

            requestFusedUpdates(intervalSeconds);

        } else {

            requestGpsUpdates(intervalSeconds);
        }

    }
}
