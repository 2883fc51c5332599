/*
 * An Android service that takes location fixes from a LocationUpdater, filters them and hands
 * accepted ones to a RoamLocationManager for recording, while also placing geofences. onCreate
 * builds the logger, settings, manager and updater, starts updates on either a time interval or a
 * distance filter from settings, schedules a repeating permission check on the main looper, and
 * registers a provider-change receiver. Each fix goes from onLocationFound through isLocationValid
 * to processLocation, which branches on tracking mode: custom mode records a stop or a move, and
 * other modes adjust the distance filter to speed in handleMovingLocation. Permission state
 * changes are broadcast once each, tracked by static flags, and onDestroy stops updates and the
 * repeating check.
 */
package com.valnetia.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valnetia.sdk.Roam;
import com.valnetia.sdk.RoamTrackingMode;
import com.valnetia.sdk.api.RoamLog;
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.util.ProvidersChangedReceiver;
import com.valnetia.sdk.location.LocationResultListener;
import com.valnetia.sdk.location.LocationTracker;
import com.valnetia.sdk.location.LocationUpdater;
import com.valnetia.sdk.utils.LocationUtils;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.offline.Logger;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.tracking.GeofenceManager;
import com.valnetia.sdk.tracking.RoamLocationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <b>RoamLocationService</b>
 * <p>
 * Service that processes location updates and reports them through broadcasts
 * </p>
 */
public class RoamLocationService extends Service implements LocationResultListener {

    private LocationUpdater locationUpdater;
    /**
     * Static, so the flags persist for the process rather than for one service instance; both
     * start true so the first check broadcasts the current permission state, and broadcasting one
     * state re-arms the other.
     */
    private static boolean grantedSyncPending=true,deniedSyncPending=true;
    /**
     * Passed with each moving fix to DistanceFilters.computeDistanceFilter; this class never
     * clears it.
     */
    private List<Integer> speedHistory = new ArrayList<Integer>();
    /**
     * Distance filter the updater currently runs with: 0 on the time-interval path, otherwise
     * taken from settings in applyDistanceFilter and then changed by handleMovingLocation.
     */
    private int distanceFilter = 0;
    /**
     * Set when a fix fails validation so that the next fix is processed whatever its validity;
     * processLocation clears it, so at most one fix in a row is rejected.
     */
    private boolean locationRejected = false;
    private Handler handler;
    private Runnable permissionTask;
    private Context baseContext;
    private RoamLocationManager locationManager;
    private TrackingSettings settings;
    private ProvidersChangedReceiver providersReceiver;
    private Logger logger;

    public RoamLocationService() {
        // Posts the permission task to the main thread's looper.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup failures are swallowed, so a partly set-up service keeps running with the later
        // fields left null.
        try {
            this.logger = Logger.getInstance(RoamLocationService.this);
            this.logger.log("RoamLocationService:  onCreate");
            this.settings = TrackingSettings.getInstance(this);
            this.locationManager = new RoamLocationManager(this);
            this.locationUpdater = new LocationUpdater(this, this);
            this.baseContext = this.getBaseContext();
            // This must run after settings and locationUpdater are assigned because it uses both. On
            // the time-interval path, distanceFilter is still 0 here.
            applyDistanceFilter();
            // Runs after baseContext is assigned, because the task broadcasts through it.
            schedulePermissionCheck();
            registerProvidersReceiver();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs outside the try so the receiver is released even if logging below throws.
        unregisterProvidersReceiver();
        try {
            this.logger.log("RoamLocationService:  onDestroy");
            if (locationUpdater != null) {
                locationUpdater.stopUpdates();
                locationUpdater = null;
            }
            if (handler != null && permissionTask != null) {
                // Without this the task would keep re-posting itself every 5 seconds on the main
                // looper after the service is gone.
                handler.removeCallbacks(permissionTask);
                handler = null;
                permissionTask = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not used.
        return START_STICKY;
    }

    /**
     * Notify the callback error
     * */
    @Override
    public void onLocationError(RoamError error) {
        try {
            // Null location and activity make the manager's broadcast carry only the error.
            this.locationManager.broadcastLocation(null, null, error);
        } catch (WrappedException h) {

        }
    }

    /**
     * Notify the callback Location found
     * */
    @Override
    public void onLocationFound(Location location) {
        try {
            // A fix passes if it is valid or if the previous one was rejected. Example: with the
            // accuracy engine on, a 12-second-old fix is rejected and startOnceUpdate is called;
            // the next fix is processed even if it is also stale.
            if (isLocationValid(location) || locationRejected) {

                processLocation(location);
            } else {
                locationRejected = true;
                locationUpdater.startOnceUpdate();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Verifies whether provided location is recent enough and, when the accuracy engine is on,
     * accurate enough
     *
     * @param location
     * @return validity
     */
    private boolean isLocationValid(Location location) {
        boolean isAccurate = true;
        boolean isFresh = true;
        if (settings.isAccuracyEngine()) {
            // Age in milliseconds from the fix's timestamp to now; a fix is fresh when this is at
            // most 10000.
            long locationAge = new Date().getTime() - location.getTime();
            isFresh = locationAge <= 10000L;
            // Negative accuracy is rejected, as is accuracy above the threshold from settings;
            // with the accuracy engine off, every fix passes.
            if (location.getAccuracy() < 0f)
                isAccurate = false;
            else if (location.getAccuracy() > DistanceFilters.getAccuracyThreshold(settings))
                isAccurate = false;
        }
        return isAccurate && isFresh;
    }

    private void applyDistanceFilter() {
        // A positive interval selects time-based updates with the current distanceFilter, which is
        // 0 at creation; otherwise a filter derived from settings is used with interval 0.
        if (settings.getUpdateInterval() > 0) {

            locationUpdater.startUpdates(settings.getUpdateInterval(), distanceFilter);
        } else {
            this.distanceFilter = DistanceFilters.getDistanceFilter(settings, 0L);
            locationUpdater.startUpdates(0, distanceFilter);
        }
    }

    private void processLocation(Location location) throws WrappedException {
        locationRejected = false;
        // Speed is converted by DistanceFilters, truncated to an int and written back onto the
        // fix, so the log, the geofence and the recorded location all see the converted value.
        int speed = (int) DistanceFilters.convertSpeed(location.getSpeed());
        location.setSpeed(speed);

        logger.log("Location " + location.getLatitude() + "--" + location.getLongitude() + "--" + distanceFilter + "--" + speed);

        // Custom mode uses the configured values as given; every other mode adapts the filter to
        // speed.
        if (settings.getType() == RoamTrackingMode.TrackingOption.CUSTOM.getValue()) {
            // A geofence is added only when no time interval is set, using the current distance
            // filter and the configured stop duration.
            if (settings.getUpdateInterval() == 0) {
                if (LocationUtils.isGooglePlayServicesAvailable(this)) {
                    GeofenceManager.getInstance(this).addGeofence(
                            location,
                            distanceFilter,
                            settings.getStopDuration()
                    );
                } else {
                    RoamLog.logError(RoamErrors.geofencingUnavailable());
                }

            }
            // A converted speed of exactly 0 counts as a stop only when a stationary interval is
            // set; otherwise the fix is recorded as moving.
            if (location.getSpeed() == 0 && settings.getStationaryInterval() > 0)  //Stop
                this.locationManager.recordLocation(location, DistanceFilters.ActivityType.STOP);
            else
                this.locationManager.recordLocation(location, DistanceFilters.ActivityType.MOVING);
        } else {

            if (LocationUtils.isGooglePlayServicesAvailable(this)) {
                // Non-custom modes pass a fixed 500 where custom mode passes the distance filter,
                // with a stop duration computed from the current filter and speed.
                GeofenceManager.getInstance(this).addGeofence(
                        location,
                        500,
                        DistanceFilters.computeStopDuration(distanceFilter, speed)
                );
            } else  {
                RoamLog.logError(RoamErrors.geofencingUnavailable());
            }
            handleMovingLocation(location,speed);
        }
    }

    private void handleMovingLocation( Location location, int speed) throws WrappedException {
        try{
            // Updates distance filter if needed
            int computedDistanceFilter = DistanceFilters.computeDistanceFilter(settings, speedHistory, location, speed);
            // Same as inequality: updates restart only when the computed filter differs, so a
            // steady speed leaves the updater running untouched.
            if (distanceFilter < computedDistanceFilter || distanceFilter > computedDistanceFilter) {
                // Stops updates before changing the filter, then restarts them with interval 0 and
                // the new filter.
                if (locationUpdater != null)
                    locationUpdater.stopUpdates();
                distanceFilter = computedDistanceFilter;
                logger.log("Distance filter updated:  " + distanceFilter);
                locationUpdater.startUpdates(0, distanceFilter);
            }
            LocationTracker.getInstance(this).stopUpdates();
            this.locationManager.recordLocation(location, DistanceFilters.ActivityType.MOVING);
        }catch (Exception e){
            // Wrapping sends any failure up to onLocationFound, whose catch absorbs it.
            throw new WrappedException(e);
        }
    }

    private void schedulePermissionCheck() {
        permissionTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each state change is broadcast once: broadcasting granted re-arms denied and
                    // the reverse, so repeated checks in the same state send nothing.
                    if (Roam.checkLocationPermission()) {
                        if (grantedSyncPending) {
                            broadcastUpdate(null, null, RoamErrors.locationPermissionGranted(), baseContext);
                            // After permission is granted, updates are restarted only while
                            // tracking is on.
                            if (Roam.isLocationTracking())
                                applyDistanceFilter();
                            grantedSyncPending = false;
                            deniedSyncPending= true;
                        }
                    } else {
                        if (deniedSyncPending){
                            broadcastUpdate(null, null, RoamErrors.locationPermissionDenied(), baseContext);
                            deniedSyncPending = false;
                            grantedSyncPending=true;
                        }
                    }
                } catch (WrappedException e) {
                    e.printStackTrace();
                }
                // Re-posts itself every 5 seconds, even after a failed broadcast, until onDestroy
                // removes it.
                handler.postDelayed(this, 5000);
            }
        };
        handler.postDelayed(permissionTask, 5000);
    }

    /**
     * Sends a broadcast limited to this app's package; the packageName extra lets the receiver
     * drop foreign broadcasts. An error wins: location and activity are added only when there is
     * no error and both are non-null.
     */
    public void broadcastUpdate(Location location, String activityType,
                                   RoamError error, Context context) throws WrappedException {
        try {

            Intent intent = new Intent();
            intent.setAction("com.valnetia.android.RECEIVED");
            intent.setPackage(context.getPackageName());
            intent.putExtra("packageName", context.getPackageName());
            if (error != null)
                intent.putExtra("error", error);
            else if (location != null && activityType != null) {
                intent.putExtra("location", location);
                intent.putExtra("activity", activityType);
            }
            context.sendBroadcast(intent);
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Listens for location provider changes while the service lives; onDestroy unregisters it.
     */
    private void registerProvidersReceiver() {
        providersReceiver = new ProvidersChangedReceiver();
        IntentFilter providerFilter = new IntentFilter();
        providerFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(providersReceiver, providerFilter);
    }


    private void unregisterProvidersReceiver() {
        if (providersReceiver != null)
            unregisterReceiver(providersReceiver);

    }


}
