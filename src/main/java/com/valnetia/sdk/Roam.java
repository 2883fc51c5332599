package com.valnetia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valnetia.sdk.api.RoamLog;
import com.valnetia.sdk.callback.RoamActiveTripsCallback;
import com.valnetia.sdk.callback.RoamCallback;
import com.valnetia.sdk.callback.RoamCreateTripCallback;
import com.valnetia.sdk.callback.RoamDeleteTripCallback;
import com.valnetia.sdk.callback.RoamIsSyncTripCallback;
import com.valnetia.sdk.callback.RoamLocationCallback;
import com.valnetia.sdk.callback.RoamLogoutCallback;
import com.valnetia.sdk.callback.RoamStartTripCallback;
import com.valnetia.sdk.callback.RoamSyncTripCallback;
import com.valnetia.sdk.callback.RoamTripCallback;
import com.valnetia.sdk.callback.RoamTripDetailCallback;
import com.valnetia.sdk.callback.RoamTripStatusCallback;
import com.valnetia.sdk.callback.RoamTripSummaryCallback;
import com.valnetia.sdk.exception.RoamRuntimeException;
import com.valnetia.sdk.device.DeviceInfo;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.utils.LocationUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static entry point. Every method that calls getInstance throws RoamRuntimeException until one of
 * the initialize overloads has run. The request*Permission/Services helpers go to LocationUtils
 * directly and work without it.
 */
public class Roam {
    /**
     * Chooses which stream a subscribe or unSubscribe call applies to: events, locations, or both.
     */
    public enum Subscribe {EVENTS, LOCATION, BOTH}

    public final static String EXTRA = "RoamkHandler";
    /**
     * Null until initialize assigns it. Later initialize calls replace it with whatever
     * TrackingFacade.getInstance returns for the new context.
     */
    private static TrackingFacade manager;


    public static final int REQUEST_CODE_LOCATION_PERMISSION = 10221;

    public static final int REQUEST_CODE_BACKGROUND_LOCATION_PERMISSION = 10222;

    public static final int REQUEST_CODE_STORAGE_PERMISSION = 10224;

    public static final int REQUEST_CODE_LOCATION_ENABLED = 10225;


    /**
     * Precondition for nearly every call. This throws rather than returning null, so an
     * uninitialized SDK fails loudly at the first call.
     */
    private static TrackingFacade getInstance() {
        if (manager == null) {
            throw new RoamRuntimeException("Roam instance can't be with null context");
        }
        return manager;
    }

    public static boolean checkLocationServices() {
        return getInstance().isLocationEnabled();
    }

    public static boolean checkLocationPermission() {
        return getInstance().hasFineLocation();
    }

    public static void requestLocationServices(Activity activity) {
        LocationUtils.requestLocationServices(activity);
    }

    public static void requestLocationPermission(Activity activity) {
        LocationUtils.requestLocationPermission(activity);
    }

    public static boolean checkBackgroundLocationPermission() {
        return getInstance().hasBackgroundLocation();
    }

    public static void requestBackgroundLocationPermission(Activity activity) {
        LocationUtils.requestBackgroundLocationPermission(activity);
    }

    /**
     * Initialize the SDK Instance.
     *
     * @param context current context
     * @param key     publish key
     */
    public static void initialize(Context context, String key) {
        // Must be assigned before getInstance() on the next line, otherwise that call throws. The
        // key is applied through resetAndInit before checkSdkVersion runs.
        manager = TrackingFacade.getInstance(context);
        getInstance().resetAndInit(key);
        getInstance().checkSdkVersion(DeviceInfo.getSdkVersionName());
    }

    /**
     * Initialize the SDK Instance with custom base url.
     *
     * @param context     current context
     * @param key         publish key
     * @param baseUrl     set roam service endpoint
     * @param databaseUrl set database url
     */
    public static void initialize(Context context, String key, String baseUrl, String databaseUrl) {
        // Same ordering as the single-key initialize. This overload uses setServiceEndpoints
        // instead of resetAndInit, so key, baseUrl and databaseUrl are set together.
        manager = TrackingFacade.getInstance(context);
        getInstance().setServiceEndpoints(key, baseUrl, databaseUrl);
        getInstance().checkSdkVersion(DeviceInfo.getSdkVersionName());
    }

    /**
     * Set Description against the device.
     *
     * @param description set device description
     */
    public static void setDescription(String description) {
        getInstance().setDescription(description);
    }

    /**
     * Returns application device token to be used to connect with roam
     *
     * @return token
     */
    public static String getDeviceToken() {
        return getInstance().getDeviceToken();
    }

    /**
     * Set Device token is used to connect with roam.
     *
     * @param token unique token for the device
     */
    public static void setDeviceToken(String token) {
        getInstance().setDeviceToken(token);
    }


    /**
     * Return a bundle with roam Params if Notification came to SDK.
     * @param data Message Data map
     */
    public static Bundle notificationReceiveHandler(Map<String, String> data) {
        // Converts the push message data map into a Bundle using the facade.
        return getInstance().toBundle(data);
    }

    /**
     * Notification handler takes the notification intent.
     *
     * @param intent Intent received on notification opened.
     */
    public static void notificationOpenedHandler(Intent intent) {
        // The intent from the opened notification goes to the facade unchanged.
        getInstance().handleIntent(intent);
    }

    /**
     * Used to update state of the application "Foreground", "Background" or "Always on".
     *
     * @param state One of the values {@link RoamTrackingMode.AppState#FOREGROUND} or {@link RoamTrackingMode.AppState#BACKGROUND} or {@link RoamTrackingMode.AppState#ALWAYS_ON}
     */
    public static void setTrackingInAppState(RoamTrackingMode.AppState state) {
        getInstance().setAppState(state);
    }

    /**
     * Used to control application logs.
     *
     * @param enabled true/false to enable/disable logs
     */
    public static void logger(boolean enabled) {
        getInstance().setLogger(enabled);
    }

    /**
     * Gets the user with the given id.
     *
     * @param userId   Id provided from application
     * @param callback to keep reference to the request with roam servers
     */
    public static void getUser(String userId, RoamCallback callback) {
        getInstance().getUser(userId, callback);
    }

    /**
     * Registers or Updates the Current User with roam servers
     *
     * @param description Description of the user provided from application
     * @param meta        Custom meta object for the current user.
     * @param callback    to keep reference to the request with roam servers
     */
    public static void createUser(String description, JSONObject meta, RoamCallback callback) {
        getInstance().createUser(description, meta, callback);
    }

    /**
     * Logs out the current user.
     */
    public static void logout(RoamLogoutCallback callback) {
        getInstance().logout(callback);
    }

    /**
     * Starts publishing and saving locations
     *
     * @param publish with options for e.g tracking mode, device metrics etc
     */
    public static void publishAndSave(RoamPublish publish) {
        getInstance().enablePublish(publish);
    }

    /**
     * Starts publishing locations only
     *
     * @param publish with options for e.g tracking mode, device metrics etc
     */
    public static void publishOnly(RoamPublish publish) {
        getInstance().enablePublishOnly(publish);
    }


    /**
     * Stops publishing locations
     */
    public static void stopPublishing() {
        getInstance().stopPublishing();
    }


    /**
     * Starts Location Tracking
     *
     * @param config {@link RoamTrackingMode.Builder}
     */
    public static void startTracking(RoamTrackingMode config) {
        // Null is logged through RoamLog and nothing else happens; no exception is thrown.
        // getInstance is only reached for a non-null config.
        if (config != null) {
            getInstance().startTracking(config);
        } else {
            RoamLog.logError(RoamErrors.nullTrackingMode());
        }
    }

    /**
     * Stops Location Tracking
     */
    public static void stopTracking() {
        getInstance().stopTracking();
    }

    /**
     * Exports the logs to a file
     */
    public static void exportToFile() {
        getInstance().flushLogs();
    }

    /**
     * Creates a trip
     *
     * @param origins      list of origins added while creating trip
     * @param destinations list of destinations added while creating trip
     * @param offline      create the trip in the local store only
     * @param meta         custom meta object for the trip
     * @param callback     notify create trip
     */
    public static void createTrip(List<Double[]> origins,
                                  List<Double[]> destinations,
                                  boolean offline,
                                  JSONObject meta,
                                  RoamCreateTripCallback callback) {
        // Arguments, including null lists or meta, are forwarded as given; no validation happens
        // here.
        getInstance().createTrip(origins, destinations, offline, meta, callback);
    }

    /**
     * Deletes a trip
     *
     * @param tripId   id of the trip
     * @param callback notify delete trip
     */
    public static void deleteTrip(String tripId, RoamDeleteTripCallback callback) {
        getInstance().deleteTrip(tripId, callback);
    }

    /**
     * Create and start trip
     */
    public static void startTrip(String tripId, String description, int distanceFilter,
                                 final RoamTripCallback callback) {
        // DistanceFilters.distanceFilter is a shared static. It is written before updateTrip so
        // the new value is in place for that call, and it stays in place for later calls. Zero or
        // negative skips the trip call and reports invalidDistance. In that case the callback must
        // be non-null, and getInstance is never reached.
        if (distanceFilter > 0) {
            DistanceFilters.distanceFilter = distanceFilter;
            getInstance().updateTrip(RoamTrackingMode.TripAction.START, tripId, description, callback);
        } else {
            callback.onFailure(RoamErrors.invalidDistance());
        }
    }

    /**
     * Create and start trip
     */
    public static void startTrip(String tripId, String description, final RoamTripCallback callback) {
        // The overloads without a distance always reset the shared filter to 500. This discards
        // any custom value set by an earlier call.
        DistanceFilters.distanceFilter = 500;
        getInstance().updateTrip(RoamTrackingMode.TripAction.START, tripId, description, callback);
    }

    /**
     * Main StartTrip call for creating the startTrip.
     * @param tripId unique id for the trip
     * @param origins list of origins added while creating trip
     * @param destinations list of destinations added while creating trip
     * @param offline create the trip in the local store only
     * @param description describe the trip
     * @param trackingMode desired tracking mode for the trip, {@link RoamTrackingMode#BALANCED} if null
     * @param callback notify start trip.
     */
    public static void startTrip(String tripId,
                                 List<Double[]> origins,
                                 List<Double[]> destinations,
                                 boolean offline,
                                 String description,
                                 RoamTrackingMode trackingMode,
                                 final RoamStartTripCallback callback) {
        // A null tracking mode falls back to the BALANCED preset before the facade sees it.
        if (trackingMode == null) {
            trackingMode = RoamTrackingMode.BALANCED;
        }
        // Unlike the other startTrip overloads, this one does not touch
        // DistanceFilters.distanceFilter.
        getInstance().createAndStartTrip(tripId, origins, destinations, offline, description, trackingMode, callback);
    }

    /**
     * Pause a trip
     */
    public static void pauseTrip(String tripId, int distanceFilter, final RoamTripCallback callback) {
        if (distanceFilter > 0) {
            DistanceFilters.distanceFilter = distanceFilter;
            // Pause, resume, stop and force stop always send a null description.
            getInstance().updateTrip(RoamTrackingMode.TripAction.PAUSE, tripId, null, callback);
        } else {
            callback.onFailure(RoamErrors.invalidDistance());
        }
    }

    /**
     * Pause a trip
     */
    public static void pauseTrip(String tripId, final RoamTripCallback callback) {
        DistanceFilters.distanceFilter = 500;
        getInstance().updateTrip(RoamTrackingMode.TripAction.PAUSE, tripId, null, callback);
    }


    /**
     * Resume a trip
     */
    public static void resumeTrip(String tripId, int distanceFilter, final RoamTripCallback callback) {
        if (distanceFilter > 0) {
            DistanceFilters.distanceFilter = distanceFilter;
            getInstance().updateTrip(RoamTrackingMode.TripAction.RESUME, tripId, null, callback);
        } else {
            callback.onFailure(RoamErrors.invalidDistance());
        }
    }

    /**
     * Resume a trip
     */
    public static void resumeTrip(String tripId, final RoamTripCallback callback) {
        DistanceFilters.distanceFilter = 500;
        getInstance().updateTrip(RoamTrackingMode.TripAction.RESUME, tripId, null, callback);
    }


    /**
     * Stops a trip
     *
     * @param tripId   id of the trip
     * @param callback notify stop trip state
     */
    public static void stopTrip(String tripId, int distanceFilter, final RoamTripCallback callback) {
        if (distanceFilter > 0) {
            DistanceFilters.distanceFilter = distanceFilter;
            getInstance().updateTrip(RoamTrackingMode.TripAction.STOP, tripId, null, callback);
        } else {
            callback.onFailure(RoamErrors.invalidDistance());
        }
    }

    /**
     * Stops a trip
     *
     * @param tripId   id of the trip
     * @param callback notify stop trip state
     */
    public static void stopTrip(String tripId, final RoamTripCallback callback) {
        DistanceFilters.distanceFilter = 500;
        getInstance().updateTrip(RoamTrackingMode.TripAction.STOP, tripId, null, callback);
    }

    /**
     * Stops a trip
     *
     * @param tripId   id of the trip
     * @param callback notify stop trip state
     */
    public static void stopTrip(String tripId,
                                RoamTrackingMode trackingMode,
                                boolean dayEnd,
                                final RoamStartTripCallback callback) {
        // This overload goes through the facade's stopTrip instead of updateTrip, and still resets
        // the shared filter to 500. trackingMode is passed on as given, including null; there is
        // no BALANCED fallback here.
        DistanceFilters.distanceFilter = 500;
        getInstance().stopTrip(tripId, trackingMode, dayEnd, callback);
    }

    /**
     * Force stop a trip.
     *
     * @param tripId   id of the trip
     * @param callback notify stop trip state
     */
    public static void forceStopTrip(String tripId, int distanceFilter, final RoamTripCallback callback) {
        if (distanceFilter > 0) {
            DistanceFilters.distanceFilter = distanceFilter;
            getInstance().updateTrip(RoamTrackingMode.TripAction.FORCE_STOP, tripId, null, callback);
        } else {
            callback.onFailure(RoamErrors.invalidDistance());
        }

    }

    /**
     * Force stop a trip.
     *
     * @param tripId   id of the trip
     * @param callback notify stop trip state
     */
    public static void forceStopTrip(String tripId, final RoamTripCallback callback) {
        DistanceFilters.distanceFilter = 500;
        getInstance().updateTrip(RoamTrackingMode.TripAction.FORCE_STOP, tripId, null, callback);

    }

    /**
     * Allow enabling mocked Gps location support
     *
     * @param state true/false
     */
    public static void allowMockLocation(boolean state) {
        getInstance().setAllowMockLocation(state);
    }

    /**
     * Trips active tracking call for current user
     *
     * @param offline  trips in the local store, or else the server's
     * @param callback to keep reference to the request with roam servers
     */
    public static void activeTrips(boolean offline, RoamActiveTripsCallback callback) {
        getInstance().getActiveTrips(offline, callback);
    }

    /**
     * Returns the status of a trip
     *
     * @param tripId   used during create trip
     * @param callback returns the trip status
     */
    public static void getTripStatus(String tripId, final RoamTripStatusCallback callback) {
        getInstance().getTripStatus(tripId, callback);
    }

    /**
     * Get Detail of Trip
     */
    public static void getTripDetails(String tripId, final RoamTripDetailCallback callback) {
        getInstance().getTripDetail(tripId, callback);
    }

    /**
     * Synchronizes a trip to the server
     *
     * @param callback trip sync status
     */
    public static void syncTrip(String tripId, final RoamSyncTripCallback callback) {
        getInstance().syncTrip(tripId, callback);

    }

    /**
     * Callback to know if trip data is synced to server
     *
     * @param tripId   Trip Id to see if it has been synced.
     * @param callback trip sync status
     */
    public static void isTripSynced(String tripId, final RoamIsSyncTripCallback callback) {
        getInstance().isTripSynced(tripId, callback);
    }

    /**
     * Returns the summary of a trip
     *
     * @param callback trip summary
     */
    public static void getTripSummary(String tripId, final RoamTripSummaryCallback callback) {
        getInstance().getTripSummary(tripId, callback);
    }

    /**
     * Enable or disable offline tracking.
     *
     * @param state true/false
     */
    public static void offlineLocationTracking(boolean state) {
        getInstance().setOfflineTracking(state);
    }


    /**
     * Update Location on Demand, with a timeout of at least 10
     */
    public static void updateCurrentLocation(RoamTrackingMode.DesiredAccuracy accuracy, int timeout, RoamPublish publish) {
        // Timeouts of 10 or less are raised to 10, including zero and negatives. For example, 5
        // becomes 10, 10 stays 10 and 30 stays 30.
        if (timeout > 10) {
            getInstance().requestLocationWithPublish(accuracy, timeout, publish);
        } else {
            getInstance().requestLocationWithPublish(accuracy, 10, publish);
        }
    }

    /**
     * Update Location on Demand
     *
     * @param accuracy {@link RoamTrackingMode.DesiredAccuracy#HIGH}
     * @param timeout  timeout value, at least 10
     */
    public static void getCurrentLocation(RoamTrackingMode.DesiredAccuracy accuracy, int timeout, final RoamLocationCallback callback) {
        // Same clamp as updateCurrentLocation: any timeout of 10 or less is sent as 10.
        if (timeout > 10) {
            getInstance().requestLocation(accuracy, timeout, callback);
        } else {
            getInstance().requestLocation(accuracy, 10, callback);
        }
    }


    /**
     * Update Location on every "X", at least 10
     */
    public static void getCurrentLocation(int timeout) {
        // Same lower bound of 10. For example, getCurrentLocation(3) starts updates at 10.
        if (timeout > 10) {
            getInstance().startLocationUpdatesAt(timeout);
        } else {
            getInstance().startLocationUpdatesAt(10);
        }
    }


    /**
     * Updates location at the given interval while stationary
     *
     * @param seconds interval
     */
    public static void updateLocationWhenStationary(int seconds) {
        // Passed through unchecked; unlike the location timeouts, there is no lower bound here.
        getInstance().setUpdateInterval(seconds);
    }

    /**
     * Enables the accuracy engine
     */
    public static void enableAccuracyEngine() {
        getInstance().enableAccuracyEngine();
    }

    /**
     * Enables the accuracy engine
     *
     * @param distance accuracy engine value
     */
    public static void enableAccuracyEngine(int distance) {
        // The distance is forwarded as given, with no range check.
        getInstance().enableAccuracyEngine(distance);
    }

    /**
     * Disables accuracy engine if enabled previously
     */
    public static void disableAccuracyEngine() {
        getInstance().disableAccuracyEngine();
    }


    /**
     * Subscribes a user to following events. Events can include location or events.
     *
     * @param mode  subscription mode {@link Subscribe}
     * @param userId user to be subscribed to
     */
    public static void subscribe(Subscribe mode, String userId) {
        getInstance().updateSubscription(mode, userId);
    }

    /**
     * Unsubscribes a user to following events. Events can include location or events.
     *
     * @param mode  subscription mode {@link Subscribe}
     * @param userId user to be unsubscribed from
     */
    public static void unSubscribe(Subscribe mode, String userId) {
        getInstance().removeSubscription(mode, userId);
    }

    /**
     * Subscribes a user to the trip status
     *
     * @param tripId unique trip id provided
     */
    public static void subscribeTripStatus(String tripId) {
        getInstance().subscribeTrip(tripId);
    }

    /**
     * Unsubscribe a user from the trip status
     *
     * @param tripId unique trip id provided
     */
    public static void unSubscribeTripStatus(String tripId) {
        getInstance().unsubscribeTrip(tripId);
    }

    /**
     * Returns the events status
     *
     * @param callback to keep reference to the request with roam servers
     */
    public static void getEventsStatus(RoamCallback callback) {
        // Makes the same facade call as getListenerStatus.
        getInstance().getUserStatus(callback);
    }

    /**
     * Toggles events
     *
     * @param callback      to keep reference to the request with roam servers
     */
    public static void toggleEvents(boolean geofenceEvents,
                                    boolean tripsEvents,
                                    boolean locationEvents,
                                    boolean nearbyEvents,
                                    RoamCallback callback) {
        getInstance().toggleEvents(geofenceEvents, tripsEvents, locationEvents, nearbyEvents, callback);
    }

    /**
     * Toggles listeners
     *
     * @param callback   to keep reference to the request with roam servers
     */
    public static void toggleListener(boolean locationListener,
                                      boolean eventListener,
                                      RoamCallback callback) {
        getInstance().toggleListener(locationListener, eventListener, callback);
    }

    /**
     * Returns the listener status
     *
     * @param callback to keep reference to the request with roam servers
     */
    public static void getListenerStatus(RoamCallback callback) {
        getInstance().getUserStatus(callback);
    }

    /**
     * Allows user to switch off battery optimization
     */
    public static void disableBatteryOptimization() {
        getInstance().disableBatteryOptimization();
    }

    /**
     * Checks if battery optimization is enabled
     */
    public static boolean isBatteryOptimizationEnabled() {
        return getInstance().isBatteryOptimizationEnabled();
    }

    public static boolean isLocationTracking() {
        return getInstance().isLocationTracking();
    }


}
