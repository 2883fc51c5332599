/*
 * Builds one dwell geofence around a given location and turns its dwell broadcast into a recorded
 * STOP location. A single shared instance holds the application context, a logger, its own
 * RoamLocationManager and the Play services geofencing client. addGeofence asks to remove the
 * fences tied to the shared PendingIntent and then registers the new one. When the device stays
 * inside the circle for the loitering delay, the service broadcasts to BootEventReceiver.
 * handleGeofenceEvent then takes the triggering location, sets its speed to zero and passes it to
 * recordLocation as a STOP.
 */
package com.valnetia.sdk.tracking;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.valnetia.sdk.core.event.BootEventReceiver;
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.offline.Logger;
import com.valnetia.sdk.utils.LocationUtils;

public final class GeofenceManager {

    private Context context;
    private Logger logger;
    private RoamLocationManager locationManager;
    private GeofencingClient geofencingClient;

    /**
     * Created on the first getInstance call. Later calls return it and ignore their context
     * argument.
     */
    private static GeofenceManager instance;

    private GeofenceManager(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to the
        // caller's context.
        this.context = context.getApplicationContext();
        logger = Logger.getInstance(context);
        // Called only for its side effect; the returned settings object is not kept.
        TrackingSettings.getInstance(context);
        // This manager records dwell locations and broadcasts the permission error. It is a
        // separate instance from any the caller holds.
        locationManager = new RoamLocationManager(context);
        geofencingClient = LocationServices.getGeofencingClient(context);
    }

    private PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, BootEventReceiver.class);
        intent.setAction("dev.roam.sdk.RoamReceiver.GEOFENCE");
        // Request code 0, the same action and FLAG_UPDATE_CURRENT make every call yield a matching
        // PendingIntent, so removeGeofences clears the fences that addGeofences registered. It is
        // mutable because the geofencing service adds the event's extras to it.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    void removeGeofences() {
        geofencingClient.removeGeofences(createPendingIntent(context));
    }

    /**
     * Any exception from reading the event or its location is wrapped in WrappedException.
     */
    public void handleGeofenceEvent(Intent intent) throws WrappedException {
        try {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // Only DWELL transitions lead to recording; every other transition is just logged.
            if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_DWELL) {
                Location location = geofencingEvent.getTriggeringLocation();
                logger.log("Geofence transition: Dwell ");
                // A fix with either coordinate exactly 0.0 is skipped. For example, (12.9, 0.0) is
                // not recorded.
                if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                    location.setSpeed(0);
                    // With STOP, recordLocation also starts stationary updates when the stationary
                    // interval is above zero.
                    locationManager.recordLocation(location, DistanceFilters.ActivityType.STOP);
                }
            } else {
                logger.log("Geofence transition: No update");
            }
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * radius is in meters and loiteringDelay is in seconds. For example, 300 becomes 300000 ms,
     * and values above 2147483 overflow the int product.
     */
    public void addGeofence(Location location, int radius, int loiteringDelay) {
        try {
            logger.log("Geofence radius/delay: " + radius + "/" + loiteringDelay);
            // Without location permission, no fence is touched and a permission-denied error is
            // broadcast instead.
            if (LocationUtils.hasLocationPermission(context)) {

                // A null location returns before the removal, so any existing fence stays
                // registered.
                if (location == null) {
                    return;
                }

                removeGeofences();

                // The request id is fixed, and the fence never expires, so it lasts until
                // removeGeofences or stopTracking clears it.
                Geofence geofence = new Geofence.Builder()
                        .setRequestId("roam_moving_stopped")
                        .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL)
                        .setLoiteringDelay(loiteringDelay * 1000)
                        .build();

                // Because the initial trigger is DWELL, a device that is already inside the circle
                // fires a dwell after the loitering delay.
                GeofencingRequest request = new GeofencingRequest.Builder()
                        .addGeofence(geofence)
                        .setInitialTrigger(Geofence.GEOFENCE_TRANSITION_DWELL)
                        .build();

                geofencingClient.addGeofences(request, createPendingIntent(context));
            } else {
                locationManager.broadcastLocation(null, null, RoamErrors.locationPermissionDenied());
            }
        } catch (Exception ex) {
            // Lets the checked WrappedException leave a method that declares no exceptions.
            throw sneakyThrow(new WrappedException(ex));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) throwable;
    }
}
