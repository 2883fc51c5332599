/*
 * Gets a one-off location and reports it by a broadcast to this app's own package instead of a
 * callback. locate uses the fused client when Play services are available (cached last location,
 * balanced updates, high-accuracy updates), and otherwise uses the platform manager (cached GPS
 * fix, network updates, GPS updates). Network and balanced fixes are broadcast at once and stop
 * their own source. GPS and high-accuracy fixes are kept in lastLocation and broadcast only once
 * accuracy is within maxAccuracy, which also cancels the 30-second timeout. So one locate call can
 * cause several broadcasts, and the timeout broadcasts the last fix or a timeout error.
 */
package com.valnetia.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.utils.LocationUtils;

public class LocationFetcher {

    /**
     * Set only by requestNetworkUpdates, so it stays null on the fused path and every use checks
     * it first.
     */
    private LocationManager networkManager;

    private LocationManager gpsManager;

    private final Context context;

    /**
     * Set only by requestHighAccuracyUpdates; stopUpdates removes highCallback from it when it is
     * present.
     */
    private FusedLocationProviderClient highFusedClient;

    private FusedLocationProviderClient balancedFusedClient;

    private final TrackingSettings settings;

    /**
     * Runs timeoutTask on the main looper; cancelTimeout sets it to null.
     */
    private Handler handler;

    /**
     * Compared with Location.getAccuracy, which is a radius in meters, so a lower value demands a
     * tighter fix.
     */
    private final int maxAccuracy;

    /**
     * Latest fix from any live source, kept whatever its accuracy, so the timeout has something to
     * fall back on.
     */
    private Location lastLocation = null;

    public LocationFetcher(Context context, int maxAccuracy) {

        this.handler = new Handler(Looper.getMainLooper());

        this.context = context;

        this.maxAccuracy = maxAccuracy;

        this.settings = TrackingSettings.getInstance(context);
    }

    public void requestLastLocation() {

        if (!LocationUtils.hasLocationPermission(context)) {

            // No use trying this method
            return;
        }

        FusedLocationProviderClient lastClient = LocationServices.getFusedLocationProviderClient(context);

        lastClient.getLastLocation()

                .addOnSuccessListener(new OnSuccessListener<Location>() {

                    @Override
                    public void onSuccess(Location location) {

                        // A null result or a zero latitude or longitude is dropped without any
                        // broadcast, so the live updates alone decide the outcome.
                        if (location == null || location.getLatitude() == 0.0
                            || location.getLongitude() == 0.0) {

                        } else if ((LocationUtils.isMockLocation(context, location) && settings.isMock())
                                   || !LocationUtils.isMockLocation(context, location)) {

                            location.setSpeed(0);

                            // The provider tag lets the receiver tell a cached fix from a live
                            // "gps" or "network" one.
                            location.setProvider("last_known");

                            sendResult(location, null);

                        }

                    }
                });
    }

    /**
     * Without location permission only the high-accuracy or GPS request reports anything: it
     * broadcasts locationDisabled, while the cached-fix and network or balanced requests return
     * quietly.
     */
    public void locate() {

        // Prefer using a fused client, if one is available
        if (LocationUtils.isGooglePlayServicesAvailable(context)) {

            requestLastLocation();

            requestBalancedUpdates();

            requestHighAccuracyUpdates();

        } else {

            useLastKnownLocation();

            requestNetworkUpdates();

            requestGpsUpdates();
        }
    }

    /**
     * Example: with maxAccuracy 50, a fix of accuracy 80 is only stored; a later fix of 20 cancels
     * the timeout, stops GPS and high-accuracy updates and is broadcast. Network and balanced
     * sources are not stopped here.
     */
    private void deliverGpsLocation(Location location) {

        location.setSpeed(0);

        location.setProvider("gps");

        // Record the lastLocation
        lastLocation = location;

        // Deliver only once the location is accurate enough
        if (location.getAccuracy() <= maxAccuracy) {

            cancelTimeout();

            stopUpdates();

            sendResult(location, null);
        }

    }

    /**
     * The explicit package keeps the broadcast inside this app. An error takes precedence over a
     * location; if both are null, the intent carries only the package name. Any failure while
     * sending is swallowed.
     */
    private void sendResult(Location location, RoamError error) {

        try {

            Intent roam_intent = new Intent();

            roam_intent.setAction("com.valnetia.android.RECEIVED");

            roam_intent.setPackage(context.getPackageName());

            roam_intent.putExtra("packageName", context.getPackageName());

            // We will notify our broadcast receiver here
            if (error != null) {

                roam_intent.putExtra("error", error);

            } else if (location != null) {

                roam_intent.putExtra("com.valnetia.current.LOCATION", location);
            }

            context.sendBroadcast(roam_intent);

        } catch (Exception e) {

            // Just ignore
        }

    }

    /**
     * Stops the timer and the GPS and high-accuracy sources before broadcasting the error.
     * Balanced and network updates are left to their own handlers.
     */
    private void deliverError(RoamError error) {

        cancelTimeout();

        stopUpdates();

        this.sendResult(null, error);
    }

    /**
     * No accuracy check applies here, and the timeout is left running. Both sources are
     * null-checked because each locate path sets only one of them.
     */
    private void deliverNetworkLocation(Location location) {

        location.setSpeed(0);

        location.setProvider("network");

        // Record the lastLocation
        lastLocation = location;

        if (balancedFusedClient != null) {

            balancedFusedClient.removeLocationUpdates(balancedCallback);
        }

        if (networkManager != null) {

            networkManager.removeUpdates(networkListener);
        }

        sendResult(location, null);
    }

    /**
     * When location is switched off, this source stops quietly; reporting the error is left to
     * highCallback.
     */
    private final LocationCallback balancedCallback = new LocationCallback() {

        @Override
        public void onLocationAvailability(LocationAvailability av) {

            super.onLocationAvailability(av);

            if (!LocationUtils.isLocationEnabled(context)) {

                // Stop this client
                balancedFusedClient.removeLocationUpdates(balancedCallback);
            }

        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // There can be more than one location in a result

            for (Location location : locationResult.getLocations()) {

                // A rejected mock fix ends the balanced updates without a broadcast. Because the
                // loop does not stop, each accepted location in one result is broadcast.
                if ((LocationUtils.isMockLocation(context, location) && settings.isMock())
                        || !LocationUtils.isMockLocation(context, location)) {

                    deliverNetworkLocation(location);

                } else {

                    balancedFusedClient.removeLocationUpdates(balancedCallback);
                }
            }
        }
    };

    /**
     * Unlike the balanced source, failures here end the request with an error broadcast.
     */
    private final LocationCallback highCallback = new LocationCallback() {

        @Override
        public void onLocationAvailability(LocationAvailability av) {

            super.onLocationAvailability(av);

            if (!LocationUtils.isLocationEnabled(context)) {

                deliverError(RoamErrors.locationDisabled());
            }

        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // There can be more than one location in a result

            for (Location location : locationResult.getLocations()) {

                if ((LocationUtils.isMockLocation(context, location) && settings.isMock())
                        || !LocationUtils.isMockLocation(context, location)) {

                    deliverGpsLocation(location);

                } else {

                    // A mocked fix while mocks are not allowed stops the timer and the GPS and
                    // high-accuracy sources through deliverError.
                    deliverError(RoamErrors.mockLocationDetected());
                }
            }
        }
    };

    /**
     * Fires 30 seconds after it is posted unless cancelTimeout removes it first. It falls back to
     * the stored fix, however inaccurate, before reporting a timeout.
     */
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {

            // stop updates
            stopUpdates();

            // Check if our location is definitely not 0,0
            if (lastLocation != null

                    && lastLocation.getLatitude() != 0.0

                    && lastLocation.getLongitude() != 0.0) {

                sendResult(lastLocation, null);

            } else {

                // Lets send an error
                sendResult(null, RoamErrors.locationTimeout());
            }
        }
    };

    /**
     * After the first call, both fields are null, so the null check turns any later call into a
     * no-op.
     */
    private void cancelTimeout() {

        if (handler != null && timeoutTask != null) {

            handler.removeCallbacks(timeoutTask);

            handler = null;

            timeoutTask = null;
        }
    }

    private void requestHighAccuracyUpdates() {

        // Without permission, the locationDisabled error is broadcast and no timer is posted.
        if (!LocationUtils.hasLocationPermission(context)) {

            // Notify the error
            sendResult(null, RoamErrors.locationDisabled());

            return;
        }

        // Create the location request
        LocationRequest request = new LocationRequest();

        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Asks for a fix every second, so an accurate fix can arrive well before the 30-second
        // limit.
        request.setInterval(1000);

        request.setFastestInterval(1000);

        // Give up after 30 seconds
        handler.postDelayed(timeoutTask, 30000);

        // Request for location updates
        highFusedClient = LocationServices.getFusedLocationProviderClient(context);

        highFusedClient.requestLocationUpdates(request, highCallback, Looper.getMainLooper());
    }

    private void requestBalancedUpdates() {

        // Unlike the high-accuracy request, a missing permission here produces no broadcast.
        if (!LocationUtils.hasLocationPermission(context)) {

            // No use trying this method
            return;
        }

        // Create the location request
        LocationRequest request = new LocationRequest();

        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        request.setInterval(1000);

        request.setFastestInterval(1000);

        // Request for location updates
        balancedFusedClient = LocationServices.getFusedLocationProviderClient(context);

        balancedFusedClient.requestLocationUpdates(request, balancedCallback, Looper.getMainLooper());

    }

    private final LocationListener gpsListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        // A single provider turning off is ignored unless location is off for the whole device.
        @Override
        public void onProviderDisabled(String provider) {

            if (!LocationUtils.isLocationEnabled(context)) {

                deliverError(RoamErrors.locationDisabled());
            }
        }

        @Override
        public void onLocationChanged(Location location) {

            if ((LocationUtils.isMockLocation(context, location) && settings.isMock())
                    || !LocationUtils.isMockLocation(context, location)) {

                deliverGpsLocation(location);

            } else {

                deliverError(RoamErrors.mockLocationDetected());
            }
        }
    };

    private final LocationListener networkListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) {

            // Turning off location only stops this listener; no error is broadcast from here.
            if (!LocationUtils.isLocationEnabled(context)) {

                // Stop this client
                networkManager.removeUpdates(networkListener);
            }
        }

        @Override
        public void onLocationChanged(Location location) {

            if ((LocationUtils.isMockLocation(context, location) && settings.isMock())
                    || !LocationUtils.isMockLocation(context, location)) {

                deliverNetworkLocation(location);

            } else {

                // A rejected mock fix stops network updates without reporting an error.
                networkManager.removeUpdates(networkListener);
            }
        }
    };

    private void requestGpsUpdates() {

        // Same permission rule as the high-accuracy request: an error broadcast and no timer.
        if (!LocationUtils.hasLocationPermission(context)) {

            // Notify the error
            sendResult(null, RoamErrors.locationDisabled());

            return;
        }

        String provider = LocationManager.GPS_PROVIDER;

        // Give up after 30 seconds
        handler.postDelayed(timeoutTask, 30000);

        // Request for location updates
        gpsManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // A minimum time and distance of 0 ask for every update the provider produces.
        gpsManager.requestLocationUpdates(provider, 0, 0, gpsListener, Looper.getMainLooper());
    }

    private void useLastKnownLocation() {

        if (!LocationUtils.hasLocationPermission(context)) {

            // No use trying this method
            return;
        }

        LocationManager lastManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider's cache is read. A missing fix, a zero coordinate or a rejected
        // mock fix produces no broadcast.
        Location location = lastManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location != null && location.getLatitude() != 0.0

                && location.getLongitude() != 0.0


                && ((LocationUtils.isMockLocation(context, location) && settings.isMock())
                    || !LocationUtils.isMockLocation(context, location))) {

            location.setSpeed(0);

            location.setProvider("last_known");

            sendResult(location, null);
        }
    }

    private void requestNetworkUpdates() {

        if (!LocationUtils.hasLocationPermission(context)) {

            return;
        }

        String provider = LocationManager.NETWORK_PROVIDER;

        // Request for location updates
        networkManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        networkManager.requestLocationUpdates(provider, 0, 0, networkListener, Looper.getMainLooper());
    }

    /**
     * Only the GPS and high-accuracy sources are removed here; network and balanced sources end in
     * deliverNetworkLocation or in their own callbacks.
     */
    private void stopUpdates() {

        // Stop the fused location client
        if (highFusedClient != null) {

            highFusedClient.removeLocationUpdates(highCallback);
        }

        // Stop the gpsManager from sending updates
        if (gpsManager != null) {

            gpsManager.removeUpdates(gpsListener);
        }
    }
}
