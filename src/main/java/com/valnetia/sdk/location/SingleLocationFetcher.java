/*
 * Gets a single location for a LocationResultListener. locate answers from a cached fix (the fused
 * last location, or the GPS provider's last known fix) and reports either the location or an
 * error. start requests live updates at the desired accuracy and posts a 30-second timeout. Each
 * live fix is stored in lastLocation and delivered once its accuracy is within maxAccuracy, which
 * cancels the timer and stops updates. If no fix is accurate enough, the timeout delivers the
 * stored fix, or a timeout error when there is none.
 */
package com.valnetia.sdk.location;

import android.content.Context;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valnetia.sdk.RoamTrackingMode;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.utils.LocationUtils;

public class SingleLocationFetcher {

    /**
     * Shared by the GPS-style live path and useLastKnownLocation; stopUpdates removes gpsListener
     * from it when it is set.
     */
    private LocationManager locationManager;

    private Context context;

    private LocationResultListener listener;


    /**
     * Set by both requestLastLocation and requestFusedUpdates; stopUpdates removes fusedCallback
     * from it.
     */
    private FusedLocationProviderClient fusedClient;

    private TrackingSettings settings;


    private Handler handler;

    /**
     * Compared with Location.getAccuracy, in meters; a fix counts as good enough when its accuracy
     * is equal to or lower than this value.
     */
    private int maxAccuracy;

    /**
     * Latest live fix whatever its accuracy, used as the timeout's fallback and cleared by start.
     */
    private Location lastLocation = null;

    public SingleLocationFetcher(Context context, LocationResultListener listener, int maxAccuracy) {
        this.handler = new Handler(Looper.getMainLooper());

        this.context = context;

        this.listener = listener;

        this.maxAccuracy = maxAccuracy;

        this.settings = TrackingSettings.getInstance(context);
    }

    public void requestLastLocation() {

        if (!LocationUtils.hasLocationPermission(context)) {

            // Without permission the error goes straight to the listener, before any client is
            // created.
            listener.onLocationError(RoamErrors.locationDisabled());

            return;
        }

        fusedClient = LocationServices.getFusedLocationProviderClient(context);

        fusedClient.getLastLocation()

                .addOnSuccessListener(new OnSuccessListener<Location>() {

                    @Override
                    public void onSuccess(Location location) {

                        if (location == null || location.getLatitude() == 0.0
                            || location.getLongitude() == 0.0) {

                            // A null result or a zero latitude or longitude counts as no cached
                            // fix.
                            deliverError(RoamErrors.locationNotFound());

                        } else if ((!LocationUtils.isMockLocation(context, location) || !settings.isMock())
                                   && LocationUtils.isMockLocation(context, location)) {

                            deliverError(RoamErrors.mockLocationDetected());

                        } else {

                            location.setSpeed(0);

                            // Stops any live updates started through start, so they can't deliver
                            // a second result after this one.
                            stopUpdates();

                            listener.onLocationFound(location);
                        }
                    }
                })

                .addOnFailureListener(new OnFailureListener() {

                    @Override
                    public void onFailure(Exception exception) {

                        // A failed lookup is reported the same way as an empty one.
                        deliverError(RoamErrors.locationNotFound());
                    }
                });
    }

    public void start(RoamTrackingMode.DesiredAccuracy desiredAccuracy) {

        // A fix from an earlier request is not this request's fallback.
        lastLocation = null;

        if (LocationUtils.isGooglePlayServicesAvailable(context)) {

            requestFusedUpdates(desiredAccuracy);

        } else {

            requestGpsUpdates(desiredAccuracy);
        }
    }

    /**
     * Unlike start, this posts no timeout and gives exactly one answer, either from the success or
     * failure listener or at once on the platform path.
     */
    public void locate() {

        if (LocationUtils.isGooglePlayServicesAvailable(context)) {

            requestLastLocation();

        } else {

            useLastKnownLocation();

        }
    }

    /**
     * Returns true when the location was delivered, which ends the request.
     */
    private boolean deliverLocation(Location location) {

        // Zeroes the speed before the location is stored, so both the delivered fix and the
        // fallback carry 0.
        location.setSpeed(0);

        // Record the lastLocation
        lastLocation = location;

        // Deliver only once the location is accurate enough
        if (location.getAccuracy() <= maxAccuracy) {

            cancelTimeout();

            stopUpdates();

            listener.onLocationFound(location);
            return true;
        }
        return false;
    }

    /**
     * Cancels the timer and stops updates first, so no later fix or timeout reaches the listener
     * after the error.
     */
    private void deliverError(RoamError error) {

        cancelTimeout();

        stopUpdates();

        listener.onLocationError(error);
    }

    private final LocationCallback fusedCallback = new LocationCallback() {

        @Override
        public void onLocationAvailability(LocationAvailability av) {

            super.onLocationAvailability(av);

            // Delivers locationDisabled once location is switched off for the whole device.
            if (!LocationUtils.isLocationEnabled(context)) {

                deliverError(RoamErrors.locationDisabled());
            }

        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // There can be more than one location in a result; the first delivery or error ends
            // the request.

            for (Location location : locationResult.getLocations()) {

                // Same mock rule as elsewhere: accept unless the fix is mocked and mocks are not
                // allowed.
                if (((LocationUtils.isMockLocation(context, location) && settings.isMock()))
                        || !LocationUtils.isMockLocation(context, location)) {

                    if (deliverLocation(location)) {
                        break;
                    }

                } else {

                    deliverError(RoamErrors.mockLocationDetected());
                    break;
                }
            }
        }
    };

    /**
     * Runs 30 seconds after start unless cancelTimeout removes it. Example: with maxAccuracy 30, a
     * stored fix of 120 is still reported as found here.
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

                listener.onLocationFound(lastLocation);

            } else {

                // Lets send an error
                listener.onLocationError(RoamErrors.locationTimeout());
            }
        }
    };

    /**
     * Handler and task are kept, so the same fetcher can start another request.
     */
    private void cancelTimeout() {

        if (handler != null && timeoutTask != null) {

            handler.removeCallbacks(timeoutTask);
        }
    }

    private void requestFusedUpdates(RoamTrackingMode.DesiredAccuracy desiredAccuracy) {

        if (!LocationUtils.hasLocationPermission(context)) {

            // Without permission the error is reported and no timer is posted.
            listener.onLocationError(RoamErrors.locationDisabled());

            return;
        }

        // Create the location request
        LocationRequest request = new LocationRequest();

        switch (desiredAccuracy) {

            case HIGH:

                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                break;

            case MEDIUM:

                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                break;

            case LOW:

                request.setPriority(LocationRequest.PRIORITY_LOW_POWER);

                break;

            // Any other value leaves the request's default priority in place.
            default:
                break;
        }

        // Asks for a fix every second, so accuracy can improve before the 30-second limit.
        request.setInterval(1000);

        request.setFastestInterval(1000);

        // Give up after 30 seconds
        handler.postDelayed(timeoutTask, 30000);

        // Request for location updates
        fusedClient = LocationServices.getFusedLocationProviderClient(context);

        fusedClient.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper());
    }

    /**
     * Serves whichever platform provider requestGpsUpdates chose, not only GPS.
     */
    private final LocationListener gpsListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) {

            if (!LocationUtils.isLocationEnabled(context)) {

                deliverError(RoamErrors.locationDisabled());
            }
        }

        @Override
        public void onLocationChanged(Location location) {

            if (((LocationUtils.isMockLocation(context, location) && settings.isMock()))
                    || !LocationUtils.isMockLocation(context, location)) {

                // The return value is not needed here, because each listener call carries one fix.
                deliverLocation(location);

            } else {

                deliverError(RoamErrors.mockLocationDetected());
            }
        }
    };

    private void requestGpsUpdates(RoamTrackingMode.DesiredAccuracy desiredAccuracy) {

        if (!LocationUtils.hasLocationPermission(context)) {

            listener.onLocationError(RoamErrors.locationDisabled());

            return;
        }

        String provider;

        // HIGH uses GPS, MEDIUM uses network and LOW uses the passive provider, which only
        // receives fixes that other apps request; any other value falls back to GPS.
        switch (desiredAccuracy) {

            case HIGH:

                provider = LocationManager.GPS_PROVIDER;

                break;

            case MEDIUM:

                provider = LocationManager.NETWORK_PROVIDER;

                break;

            case LOW:

                provider = LocationManager.PASSIVE_PROVIDER;

                break;
            default:

                provider = LocationManager.GPS_PROVIDER;

                break;
        }

        // Give up after 30 seconds
        handler.postDelayed(timeoutTask, 30000);

        // Request for location updates
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // A minimum time and distance of 0 ask for every update from the chosen provider.
        locationManager.requestLocationUpdates(provider, 0, 0, gpsListener, Looper.getMainLooper());
    }

    private void useLastKnownLocation() {

        if (!LocationUtils.hasLocationPermission(context)) {

            listener.onLocationError(RoamErrors.locationDisabled());

            return;
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider's cache is read, whatever accuracy the caller wants.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // Null means that no last location is available
        if (location == null || location.getLatitude() == 0.0
                || location.getLongitude() == 0.0) {

            deliverError(RoamErrors.locationNotFound());

        } else if ((!LocationUtils.isMockLocation(context, location) || !settings.isMock())
                   && LocationUtils.isMockLocation(context, location)) {

            deliverError(RoamErrors.mockLocationDetected());

        } else {

            location.setSpeed(0);

            // Stop new updates from coming in
            stopUpdates();

            // Deliver the location
            listener.onLocationFound(location);

        }
    }

    /**
     * Each source is removed only if it was set, so this also works after locate or before any
     * request.
     */
    private void stopUpdates() {

        // Remove the listeners
        if (locationManager != null) {

            locationManager.removeUpdates(gpsListener);
        }

        if (fusedClient != null) {

            fusedClient.removeLocationUpdates(fusedCallback);
        }
    }
}
