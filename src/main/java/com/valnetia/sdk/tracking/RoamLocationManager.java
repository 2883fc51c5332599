/*
 * Takes location fixes from single-location requests, geofence dwells and trip stops, then stores,
 * broadcasts and publishes them. Each fix is sent as an app-local "com.valnetia.android.RECEIVED"
 * broadcast. When both the location-publisher and pub-sub flags are set, a JSON body is saved in
 * DataStore under a generated id, and publishPendingLocations runs when the network is up.
 * Otherwise, flushIfIdle reports the location count through RoamApi once an hour has passed. The
 * class also starts and stops RoamLocationService, LocationTracker updates and the stop geofence
 * according to settings and network state. Shared state lives in TrackingSettings (counts, the
 * GPS-check and publishing flags), in the callback field set by the request methods, and in the
 * static receiver.
 */
package com.valnetia.sdk.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.valnetia.sdk.RoamTrackingMode;
import com.valnetia.sdk.TrackingFacade;
import com.valnetia.sdk.api.RequestBodyFactory;
import com.valnetia.sdk.api.RoamApi;
import com.valnetia.sdk.aws.RoamClient;
import com.valnetia.sdk.callback.RoamLocationCallback;
import com.valnetia.sdk.callback.RoamStringCallback;
import com.valnetia.sdk.core.event.BootEventReceiver;
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.EventRecorder;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.service.RoamLocationService;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.offline.DataStore;
import com.valnetia.sdk.offline.Logger;
import com.valnetia.sdk.device.DeviceInfo;
import com.valnetia.sdk.location.LocationResultListener;
import com.valnetia.sdk.location.LocationTracker;
import com.valnetia.sdk.location.SingleLocationFetcher;
import com.valnetia.sdk.utils.DateUtils;
import com.valnetia.sdk.utils.LocationUtils;
import com.valnetia.sdk.utils.NetworkUtils;

import org.json.JSONObject;

public final class RoamLocationManager implements LocationResultListener {

    /**
     * Static, so it is shared by every instance. startListening registers it at most once, and
     * stopListening unregisters it and resets it to null.
     */
    private static BootEventReceiver bootReceiver;
    private Context context;

    private Logger logger;
    private DataStore dataStore;
    private TrackingSettings settings;
    /**
     * Set by the request methods and read by onLocationFound and onLocationError. It is not reset
     * here, so every later fix on this instance also goes to it.
     */
    private RoamLocationCallback callback;

    public RoamLocationManager(Context context) {
        this.context = context;
        this.logger = Logger.getInstance(context);
        this.dataStore = DataStore.getInstance(context);
        this.settings = TrackingSettings.getInstance(context);
    }

    /**
     * Broadcasts first, so in-app receivers get the stop whichever publish path follows. The body
     * uses app state "S" and mode "manual".
     */
    private void sendStopLocation(Location location) throws WrappedException {
        try {

            broadcastLocation(location, DistanceFilters.ActivityType.STOP.toString(), null);

            if (settings.isLocationPublisher() && settings.isAwsPubSub()) {
                DeviceInfo.reportBatteryState(context);
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
                String locationId = DistanceFilters.generateId();

                JSONObject body = RequestBodyFactory.buildLocationBody(
                        context, settings, locationId, DistanceFilters.ActivityType.STOP, location, "S", networkAvailable, null, "manual");

                dataStore.save(locationId, body);

                // Reset only after the body has been built from settings and saved.
                if (settings.isCurrentMetadataStatus()) {
                    settings.setCurrentMetadataStatus(false);
                }

                if (networkAvailable) {
                    publishPendingLocations();
                }
            } else {
                flushIfIdle();
            }
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * Builds an offline body that carries no location. It is used when GPS is found disabled.
     */
    private void sendPendingLocation() throws WrappedException {
        try {
            if (settings.isLocationPublisher() && settings.isAwsPubSub()) {
                DeviceInfo.reportBatteryState(context);
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
                String locationId = DistanceFilters.generateId();

                JSONObject body = RequestBodyFactory.buildOfflineLocationBody(
                        context, settings, locationId, networkAvailable);

                dataStore.save(locationId, body);

                if (networkAvailable) {
                    publishPendingLocations();
                }
            } else {
                flushIfIdle();
            }
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * The gpsCheck flag marks that the disabled state has already been handled. Off then off again
     * sends one pending body; turning GPS on clears the flag, so the next off sends again.
     */
    public void checkGpsState() throws WrappedException {

        // Without a user id, nothing is checked or sent.
        if (TextUtils.isEmpty(settings.getUserId())) {
            return;
        }

        if (LocationUtils.isGpsEnabled(context)) {
            logger.log("GPS: enabled");
            settings.setGpsCheck(false);
        } else {
            if (!settings.isGpsCheck()) {
                logger.log("GPS: disabled");
                settings.setGpsCheck(true);
                settings.clearLocation();
                sendPendingLocation();
            }
        }
    }

    /**
     * Replaces the callback. The result arrives later through onLocationFound or onLocationError,
     * because this instance is passed as the listener.
     */
    public void requestLocation(int timeout, RoamLocationCallback callback) throws WrappedException {
        try {
            this.callback = callback;
            new SingleLocationFetcher(context, this, timeout).locate();
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * With a callback, the fix is counted and handed to it. Without one, the fix is treated as a
     * stop and sent through sendStopLocation.
     */
    @Override
    public void onLocationFound(Location location) {
        try {
            if (callback != null) {
                // The count's start time is set only when none is stored. The hour rule in
                // flushIfStale measures from this time.
                if (settings.getLocationCountStartedAt() == null) {
                    settings.setLocationCountStartedAt(DateUtils.getCurrentTimestamp());
                }

                settings.setLocationCount(settings.getLocationCount() + 1);
                flushIfStale();

                callback.location(location);
            } else {
                sendStopLocation(location);
            }
        } catch (WrappedException ex) {
        }
    }

    /**
     * STOP starts periodic stationary tracking when the interval is above zero, and any other
     * activity stops those updates. The location is saved before it is broadcast.
     */
    public void recordLocation(Location location, DistanceFilters.ActivityType activity) throws WrappedException {
        try {
            if (activity.equals(DistanceFilters.ActivityType.STOP)) {
                if (settings.getStationaryInterval() > 0) {
                    LocationTracker.getInstance(context).startTracking(settings.getStationaryInterval());
                }
            } else {
                LocationTracker.getInstance(context).stopUpdates();
            }

            settings.saveLocation(location);

            broadcastLocation(location, activity.toString(), null);

            // The same id and timestamp go to EventRecorder and to the body, so both describe the
            // same fix.
            String locationId = DistanceFilters.generateId();
            String now = DateUtils.getCurrentTimestamp();

            EventRecorder.record(context, locationId, location, activity, now, settings, null);

            if (settings.isLocationPublisher() && settings.isAwsPubSub()) {
                DeviceInfo.reportBatteryState(context);
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);

                JSONObject body = RequestBodyFactory.buildLocationBody(
                        context, settings, locationId, activity, location, settings.getAppState(),
                        networkAvailable, now, DistanceFilters.modeName(settings.getType()));

                // An empty body is neither saved nor published.
                if (body.length() > 0) {
                    dataStore.save(locationId, body);

                    if (networkAvailable) {
                        publishPendingLocations();
                    }
                }
            } else {
                flushIfIdle();
            }
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * setPackage limits delivery to this app. An error takes precedence; if there is no error and
     * location or activity is null, the intent carries only packageName. GeofenceManager calls
     * this with (null, null, error).
     */
    public void broadcastLocation(Location location, String activity, RoamError error) throws WrappedException {
        try {
            Intent intent = new Intent();
            intent.setAction("com.valnetia.android.RECEIVED");
            intent.setPackage(context.getPackageName());
            intent.putExtra("packageName", context.getPackageName());

            if (error != null) {
                intent.putExtra("error", error);
            } else if (location != null && activity != null) {
                intent.putExtra("location", location);
                intent.putExtra("activity", activity);
            }

            context.sendBroadcast(intent);
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * Uses the caller's id and timestamp. Unlike recordLocation, this checks only the
     * location-publisher flag and not the pub-sub flag. Exceptions end the method silently.
     */
    public void stopTrip(Location location, String locationId, String timestamp, RoamTrackingMode.TripAction tripAction) {
        try {
            logger.log("LocationManager: Trip " + tripAction.toString());
            broadcastLocation(location, DistanceFilters.ActivityType.STOP.toString(), null);

            if (settings.isLocationPublisher()) {
                DeviceInfo.reportBatteryState(context);
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);

                JSONObject body = RequestBodyFactory.buildLocationBody(
                        context, settings, locationId, DistanceFilters.ActivityType.STOP, location, settings.getAppState(), networkAvailable, timestamp, "manual");

                if (body.length() > 0) {
                    dataStore.save(locationId, body);

                    if (networkAvailable) {
                        publishPendingLocations();
                    }
                }
            } else {
                flushIfIdle();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same as requestLocation, except the fetcher is started with the desired accuracy.
     */
    public void requestLocationWithAccuracy(RoamTrackingMode.DesiredAccuracy desiredAccuracy, int timeout, RoamLocationCallback callback) throws WrappedException {
        try {
            this.callback = callback;
            new SingleLocationFetcher(context, this, timeout).start(desiredAccuracy);
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * The error goes to the callback if one is set; otherwise it is broadcast without a location.
     */
    @Override
    public void onLocationError(RoamError error) {
        try {
            if (callback != null) {
                callback.onFailure(error);
            } else {
                broadcastLocation(null, null, error);
            }
        } catch (WrappedException ex) {
        }
    }

    /**
     * Sends the count whenever it is positive, with no hour check.
     */
    public void flushOfflineData() {
        if (settings.getLocationCount() > 0) {
            RoamApi.getInstance(context).updateLocationCount();
        }
    }

    /**
     * Offline with offline tracking disabled stops everything. Otherwise it reconnects the client,
     * flushes, publishes and lets updateTracking decide whether to run.
     */
    public void onNetworkChanged() throws WrappedException {
        logger.log("Network: " + NetworkUtils.isNetworkAvailable(context));

        if (TextUtils.isEmpty(settings.getUserId())) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context) && settings.isOfflineTrackingDisabled()) {
            stopTracking();
        } else {
            if (!TextUtils.isEmpty(settings.getUserId())) {
                RoamClient.getInstance(context).connect();
            }

            flushIfIdle();
            publishPendingLocations();
            updateTracking();
        }
    }

    /**
     * Registers the receiver for location provider changes and geofence broadcasts.
     *
     * @throws WrappedException
     */
    public void startListening() throws WrappedException {
        try {
            // The null check keeps the receiver from being registered twice.
            if (bootReceiver == null) {
                bootReceiver = new BootEventReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                // Same action string as the PendingIntent built in GeofenceManager.
                filter.addAction("dev.roam.sdk.RoamReceiver.GEOFENCE");
                context.registerReceiver(bootReceiver, filter);
            }
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * The first two flags only return, while failing shouldTrack or the network check also stops
     * tracking. For example, tracking enabled but offline with offline tracking disabled ends in
     * stopTracking.
     */
    public void updateTracking() throws WrappedException {
        try {
            if (!settings.isSdkTracking()) {
                return;
            }

            if (!settings.isAwsTracking()) {
                return;
            }

            if (!DistanceFilters.shouldTrack(settings.getAppTrackingState(), settings)) {
                stopTracking();
                return;
            }

            // validate whether internet is disconnected
            if (!NetworkUtils.isNetworkAvailable(context) && settings.isOfflineTrackingDisabled()) {
                stopTracking();
                return;
            }

            startTracking();
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException(ex));
        }
    }

    public void startTracking() {
        try {

            // Repeats the flag gate, so direct callers are held to the same rules as
            // updateTracking.
            if (!settings.isSdkTracking()) {
                return;
            }

            if (!settings.isAwsTracking()) {
                return;
            }

            Intent trackerService = new Intent(context, RoamLocationService.class);
            // If the service is already running, startService delivers another start command
            // instead of creating a second instance.
            context.startService(trackerService);
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException(ex));
        }
    }

    public void startTripTracking() {
        try {
            Logger.getInstance(context).log("LocationManager: Trip tracking started");

            // The trip flag is set before tracking starts. ACTIVE tracking starts only when SDK
            // tracking is not already on.
            settings.startTripTracking();

            if (!settings.isSdkTracking()) {
                TrackingFacade.getInstance(context).startTracking(RoamTrackingMode.ACTIVE);
            }
        } catch (Exception ex) {
        }
    }

    public void stopTracking() {
        try {
            // Removes the stop geofence, stops the service and the stationary updates and clears
            // the saved location.
            GeofenceManager.getInstance(context).removeGeofences();
            context.stopService(new Intent(context, RoamLocationService.class));
            LocationTracker.getInstance(context).stopUpdates();
            settings.clearLocation();
        } catch (Exception ex) {
            // Any failure leaves as an unchecked WrappedException.
            throw sneakyThrow(new WrappedException(ex));
        }
    }

    public void stopTripTracking() {
        try {
            Logger.getInstance(context).log("LocationManager: Trip tracking stopped");

            // Stops tracking only when a trip is flagged; otherwise only the log line runs.
            if (settings.isTripTracking()) {
                TrackingFacade.getInstance(context).stopTracking();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The count is sent once an hour has passed since counting started. Started at t, it sends
     * when now is at least t + 3600000 ms. Exceptions, for example from parsing the start time,
     * are dropped.
     */
    public void flushIfStale() {
        try {
            if (settings.getLocationCount() > 0) {
                long updatedAt = DateUtils.toMillis(settings.getLocationCountStartedAt()) + 3600000L;
                if (System.currentTimeMillis() >= updatedAt) {
                    RoamApi.getInstance(context).updateLocationCount();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same hour rule as flushIfStale, applied only when the location-publisher flag is off. The
     * store paths use it when they publish nothing.
     */
    public void flushIfIdle() {
        if (!settings.isLocationPublisher()) {
            if (settings.getLocationCount() > 0) {
                try {
                    long updatedAt = DateUtils.toMillis(settings.getLocationCountStartedAt()) + 3600000L;
                    if (System.currentTimeMillis() >= updatedAt) {
                        RoamApi.getInstance(context).updateLocationCount();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public void publishPendingLocations() {
        try {
            // The updating flag allows one publish at a time. A call made while it is set returns
            // without publishing.
            if (settings.isLocationPublisher() && settings.isAwsPubSub() && !settings.isMqttUpdating()) {
                settings.setMqttUpdating(true);

                RoamClient.getInstance(context).publish(new RoamStringCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Both callbacks and the catch below clear the flag, so a finished or
                        // failed publish lets the next call run.
                        settings.setMqttUpdating(false);
                        logger.log("LocationManager: " + response);
                    }

                    @Override
                    public void onFailure(RoamError error) {
                        settings.setMqttUpdating(false);
                        logger.log("LocationManager: " + error.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            settings.setMqttUpdating(false);
        }
    }

    public void stopListening() throws WrappedException {
        try {
            if (bootReceiver != null) {
                // unregisterReceiver throws if this context did not register the receiver. That
                // exception is wrapped and the static field is left unchanged.
                context.unregisterReceiver(bootReceiver);
                bootReceiver = null;
            }
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The erased cast rethrows the throwable as is. The RuntimeException return type lets
        // callers write "throw sneakyThrow(...)".
        throw (T) throwable;
    }
}
