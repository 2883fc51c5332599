/*
 * Single entry point for the SDK. Each request is first checked against stored settings (user id,
 * OAuth token, publish key), location permissions, network state or the local trip database, and
 * then handed to the API client, the location manager, the offline trip stores or the realtime
 * client. Trip actions go through startTrip or updateTrip: after local state checks, one location
 * fix is requested, and the per-call location callbacks send the event with that fix or retry once
 * at high accuracy. Tracking-mode changes write TrackingSettings first and then call
 * updateTracking. Methods with a callback report failures through it; the others log the error and
 * return.
 */
package com.valnetia.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valnetia.sdk.aws.RoamClient;
import com.valnetia.sdk.api.RoamApi;
import com.valnetia.sdk.api.RoamLog;
import com.valnetia.sdk.callback.RoamActionCallback;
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
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.ActiveTrips;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.EventRecorder;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.models.createtrip.RoamCreateTrip;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.offline.Logger;
import com.valnetia.sdk.offline.OfflineTripDbHelper;
import com.valnetia.sdk.offline.TripEventCache;
import com.valnetia.sdk.tracking.RoamLocationManager;
import com.valnetia.sdk.device.LifecycleTracker;
import com.valnetia.sdk.location.LocationFetcher;
import com.valnetia.sdk.utils.DateUtils;
import com.valnetia.sdk.utils.LocationUtils;
import com.valnetia.sdk.utils.NetworkUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * One instance per process, built lazily by getInstance. The package-visible fields api and
 * locationManager are read directly by the location callbacks in this package.
 */
public final class TrackingFacade {

    /**
     * Lives for the whole process. The only guard is the synchronized getInstance.
     */
    private static TrackingFacade instance = null;
    /**
     * Holds the application context, so the singleton never keeps an Activity alive.
     */
    private Context context = null;
    private TrackingSettings prefs = null;
    /**
     * Package-visible so StartTripLocationCallback and TripLocationCallback can send trip events
     * through it.
     */
    RoamApi api = null;
    /**
     * Package-visible so the location callbacks can request their HIGH-accuracy retry through it.
     */
    RoamLocationManager locationManager = null;
    /**
     * Null until initWithKey first runs. A non-null value means the lifecycle callbacks are
     * already registered.
     */
    private LifecycleTracker lifecycleTracker = null;


    private TrackingFacade(Context context) {

        this.context = context.getApplicationContext();
        prefs = TrackingSettings.getInstance(context);
        api = RoamApi.getInstance(context);
        locationManager = new RoamLocationManager(context);
    }

    /**
     * Synchronized so that two threads calling at the same time cannot build two facades. Only the
     * first caller's context is used; contexts passed on later calls are ignored.
     */
    public synchronized static TrackingFacade getInstance(Context context) {
        if (instance == null) {
            instance = new TrackingFacade(context);
        }
        return instance;
    }

    /**
     * Requests one fix with the shared distance filter. StartTripLocationCallback continues from
     * there: it sends the event or retries. A WrappedException while requesting reaches the caller
     * as an unknown error.
     */
    private void requestStartTrip(final RoamTrackingMode.TripAction action, final String tripId, final String description, final RoamStartTripCallback callback) {
        try {

            locationManager.requestLocation(DistanceFilters.distanceFilter, new StartTripLocationCallback(this, action, tripId, description, callback));

        } catch (WrappedException ex) {
            callback.onFailure(RoamErrors.unknownError());
        }
    }

    /**
     * Same as requestStartTrip, but for the RoamTripCallback path. The event therefore goes
     * through handleTripEventWithCallback, by way of TripLocationCallback.
     */
    private void requestTripChange(final RoamTrackingMode.TripAction action, final String tripId, final String description, final RoamTripCallback callback) {
        try {
            locationManager.requestLocation(DistanceFilters.distanceFilter, new TripLocationCallback(this, action, tripId, description, callback));

        } catch (WrappedException ex) {
            callback.onFailure(RoamErrors.unknownError());
        }
    }


    /**
     * Used before a token refresh when no OAuth token is stored. It sets ALWAYS_ON and offline
     * tracking but does not call updateTracking.
     */
    private void enableAlwaysOn() {
        prefs.setAppTrackingState(RoamTrackingMode.AppState.ALWAYS_ON);
        prefs.setOfflineTracking(true);
    }

    /**
     * Copies only the type and cid entries. An empty map gives an empty Bundle, a missing key is
     * stored as a null string, and a null map throws inside the try, so an empty Bundle is
     * returned.
     */
    Bundle toBundle(Map<String, String> data) {
        final Bundle bundle = new Bundle();
        try {
            if (data.size() > 0) {
                bundle.putString("type", data.get("type"));
                bundle.putString("cid", data.get("cid"));
            }
        } catch (Exception ex) {
        }
        return bundle;
    }

    /**
     * The accuracy value goes straight into the filter. enableAccuracyEngine() uses 50 and
     * disableAccuracyEngine resets the filter to 0.
     */
    public void enableAccuracyEngine(int accuracy) {
        prefs.setAccuracyEngine(true);
        prefs.setAccuracyFilter(accuracy);
        RoamLog.logInfo("Accuracy engine enabled");
    }

    void handleIntent(Intent intent) {
        // The campaign id is read first, but nothing is sent unless a user id is stored and the
        // campaign id is non-empty.
        String campaignId = DistanceFilters.getCampaignIdFromIntent(intent);
        if (TextUtils.isEmpty(prefs.getUserId())) {
            return;
        }
        if (TextUtils.isEmpty(campaignId)) {
            return;
        }
        api.sendCampaign(campaignId);
    }

    /**
     * For one's own user id, only the local subscription flags change. Another user id goes
     * through subscribeUser. EVENTS for another user does nothing, and BOTH for another
     * user subscribes to locations only.
     */
    void updateSubscription(Roam.Subscribe subscribe, String userId) {
        if (TextUtils.isEmpty(prefs.getUserId())) {
            RoamLog.logError(RoamErrors.userIdMissing());
            return;
        }

        // userId is dereferenced by equals in every branch, so it must not be null.
        if (subscribe.equals(Roam.Subscribe.LOCATION)) {
            if (userId.equals(prefs.getUserId())) {
                setLocationSubscription(true);
            } else {
                subscribeUser(userId);
            }
        } else if (subscribe.equals(Roam.Subscribe.EVENTS)) {
            if (userId.equals(prefs.getUserId())) {
                setEventSubscription(true);
            }
        } else if (subscribe.equals(Roam.Subscribe.BOTH)) {
            if (userId.equals(prefs.getUserId())) {
                setLocationSubscription(true);
                setEventSubscription(true);
            } else {
                subscribeUser(userId);
            }
        }
    }

    /**
     * Publishing is switched on first, then the publish settings are saved with true. When pub/sub
     * is disabled, setPublishing only logs and returns, but savePublish still runs.
     */
    public void enablePublish(RoamPublish publish) {
        setPublishing(true, "Location publish and save enabled");
        prefs.savePublish(publish, true);
    }

    /**
     * A null state is logged as invalid and nothing changes. Otherwise the state is stored before
     * updateTracking runs. Any exception ends the method without being reported.
     */
    public void setAppState(RoamTrackingMode.AppState state) {
        try {

            if (state == null) {
                RoamLog.logError(RoamErrors.invalidParameter());
                return;
            }

            RoamLog.logInfo(state.toString() + " tracking enabled");
            prefs.setAppTrackingState(state);
            locationManager.updateTracking();

        } catch (Exception ex) {
        }
    }

    /**
     * Needs a user id plus both fine and background permission. The fix is requested with no
     * callback. The publish metadata is saved only if the request call returns without a
     * WrappedException.
     */
    void requestLocationWithPublish(final RoamTrackingMode.DesiredAccuracy desiredAccuracy, final int time, final RoamPublish publish) {
        if (TextUtils.isEmpty(prefs.getUserId())) {
            RoamLog.logError(RoamErrors.userIdMissing());
            return;
        }

        if (!LocationUtils.hasFineLocation(context) || !LocationUtils.hasBackgroundLocation(context)) {
            RoamLog.logError(RoamErrors.locationPermissionDenied());
            return;
        }
        try {

            locationManager.requestLocationWithAccuracy(desiredAccuracy, time, null);
            prefs.saveCurrentMetadata(publish);

        } catch (WrappedException ex) {
        }
    }

    /**
     * Unlike requestLocationWithPublish, this checks the OAuth token rather than the user id, and
     * reports the check failures to the callback.
     */
    void requestLocation(final RoamTrackingMode.DesiredAccuracy desiredAccuracy, final int time, final RoamLocationCallback callback) {
        if (TextUtils.isEmpty(prefs.getOauth())) {
            callback.onFailure(RoamErrors.oauthMissing());
            return;
        }
        if (!LocationUtils.hasFineLocation(context) || !LocationUtils.hasBackgroundLocation(context)) {
            callback.onFailure(RoamErrors.locationPermissionDenied());
            return;
        }
        try {
            locationManager.requestLocationWithAccuracy(desiredAccuracy, time, callback);

        } catch (WrappedException ex) {
        }
    }

    /**
     * Handles any TripAction with a RoamStartTripCallback; stopTrip and createAndStartTrip also
     * route through it. Checks run in this order: trip id, user id, permissions, then locally
     * stored trip state.
     */
    public void startTrip(final RoamTrackingMode.TripAction action, final String tripId, final String description, final RoamStartTripCallback callback) {

        if (TextUtils.isEmpty(tripId)) {
            callback.onFailure(RoamErrors.invalidParameter());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }
        if (!LocationUtils.hasFineLocation(context) || !LocationUtils.hasBackgroundLocation(context)) {
            callback.onFailure(RoamErrors.locationPermissionDenied());
            return;
        }

        // When the stored record has an empty trip id, there is no local state to check. The state
        // checks are skipped and the request goes straight to the location step.
        ActiveTrips tripInfo = OfflineTripDbHelper.getInstance(context).getTripInfo(tripId);
        if (!TextUtils.isEmpty(tripInfo.getTripId())) {

            // Example: a stored trip that is started and paused fails with tripAlreadyPaused for
            // PAUSE, after passing the first three checks. With RESUME it passes every check and
            // proceeds.
            if (!tripInfo.isStarted() && !action.equals(RoamTrackingMode.TripAction.START)) {
                callback.onFailure(RoamErrors.tripNotStarted());
                return;
            }
            // Ended is checked after not-started. So an ended trip that was never started reports
            // tripNotStarted for any action except START; START reports tripAlreadyEnded.
            if (tripInfo.getEnded()) {
                callback.onFailure(RoamErrors.tripAlreadyEnded());
                return;
            }
            if (tripInfo.isStarted() && action.equals(RoamTrackingMode.TripAction.START)) {
                callback.onFailure(RoamErrors.tripAlreadyStarted());
                return;
            }
            if (tripInfo.isStarted() && tripInfo.isPaused() && action.equals(RoamTrackingMode.TripAction.PAUSE)) {
                callback.onFailure(RoamErrors.tripAlreadyPaused());
                return;
            }
            if (tripInfo.isStarted() && !tripInfo.isPaused() && action.equals(RoamTrackingMode.TripAction.RESUME)) {
                callback.onFailure(RoamErrors.tripAlreadyResumed());
                return;
            }
        }
        requestStartTrip(action, tripId, description, callback);

    }

    /**
     * Same validation as startTrip, in the same order and with the same errors. Only the callback
     * type differs, and with it the send path used after the location fix.
     */
    public void updateTrip(final RoamTrackingMode.TripAction action, final String tripId, final String description, final RoamTripCallback callback) {

        if (TextUtils.isEmpty(tripId)) {
            callback.onFailure(RoamErrors.invalidParameter());
            return;
        }

        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }

        if (!LocationUtils.hasFineLocation(context) || !LocationUtils.hasBackgroundLocation(context)) {
            callback.onFailure(RoamErrors.locationPermissionDenied());
            return;
        }

        ActiveTrips tripInfo = OfflineTripDbHelper.getInstance(context).getTripInfo(tripId);
        if (!TextUtils.isEmpty(tripInfo.getTripId())) {

            if (!tripInfo.isStarted() && !action.equals(RoamTrackingMode.TripAction.START)) {
                callback.onFailure(RoamErrors.tripNotStarted());
                return;
            }
            if (tripInfo.getEnded()) {
                callback.onFailure(RoamErrors.tripAlreadyEnded());
                return;
            }
            if (tripInfo.isStarted() && action.equals(RoamTrackingMode.TripAction.START)) {
                callback.onFailure(RoamErrors.tripAlreadyStarted());
                return;
            }
            if (tripInfo.isStarted() && tripInfo.isPaused() && action.equals(RoamTrackingMode.TripAction.PAUSE)) {
                callback.onFailure(RoamErrors.tripAlreadyPaused());
                return;
            }
            if (tripInfo.isStarted() && !tripInfo.isPaused() && action.equals(RoamTrackingMode.TripAction.RESUME)) {
                callback.onFailure(RoamErrors.tripAlreadyResumed());
                return;
            }
        }

        requestTripChange(action, tripId, description, callback);

    }

    /**
     * There are two entry paths. With no user id, an OAuth token is required, the realtime client
     * is disconnected, location subscription and AWS tracking are switched on, and publishing is
     * switched off. With a user id, AWS tracking must already be enabled.
     */
    public void startTracking(RoamTrackingMode mode) {
        try {
            if (TextUtils.isEmpty(prefs.getUserId())) {
                if (TextUtils.isEmpty(prefs.getOauth())) {
                    RoamLog.logError(RoamErrors.oauthMissing());
                    return;
                }
                RoamClient.getInstance(context).disconnect();

                prefs.setSubscribeLocation(true);
                prefs.setLocationPublisher(false);
                prefs.setAwsTracking(true);
            } else {
                if (!prefs.isAwsTracking()) {
                    RoamLog.logError(RoamErrors.awsTrackingDisabled());
                    return;
                }
            }

            // Permissions are checked only after the settings writes above. A missing permission
            // therefore returns with those writes kept.
            if (!LocationUtils.hasFineLocation(context) || !LocationUtils.hasBackgroundLocation(context)) {
                RoamLog.logError(RoamErrors.locationPermissionDenied());
                return;
            }

            Logger.getInstance(context).log("Method: startTracking()");
            Logger.getInstance(context).log("Tracking Started");


            RoamLog.logInfo("Tracking Started");

            prefs.enableSdkTracking(mode);
            locationManager.updateTracking();

        } catch (Exception ex) {
        }
    }

    /**
     * Network is checked before the user id, so an offline call with no user reports
     * networkUnavailable.
     */
    void getUserStatus(final RoamCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onFailure(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }
        api.getUser(callback);
    }

    void logout(final RoamLogoutCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onFailure(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }
        api.logout(callback);
    }

    /**
     * Clears the stored customer endpoint, then runs the usual initialisation with the key.
     */
    void resetAndInit(String key) {
        prefs.setAwsCustomerEndpoint(null);
        initWithKey(key);
    }


    /**
     * dayEnd picks the action. With false, tracking is restarted with mode when one is given, and
     * STOP is sent. With true, all tracking is stopped first and FORCE_STOP is sent. An empty trip
     * id returns before any tracking change.
     */
    public void stopTrip(String tripId, RoamTrackingMode mode, boolean dayEnd, RoamStartTripCallback callback) {

        if (TextUtils.isEmpty(tripId)) {
            callback.onFailure(RoamErrors.invalidParameter());
            return;
        }

        RoamTrackingMode.TripAction action;
        if (!dayEnd) {
            if (mode != null) {
                startTracking(mode);
            }
            action = RoamTrackingMode.TripAction.STOP;
        } else {
            stopTracking();
            action = RoamTrackingMode.TripAction.FORCE_STOP;
        }
        // The tracking change above has already happened when startTrip applies its state checks.
        // A stop that fails there, for example tripNotStarted, still leaves tracking changed.
        startTrip(action, tripId, null, callback);
    }

    /**
     * Checks network, the userId argument and the stored publish key. Only a null token, not an
     * empty one, triggers always-on plus a token refresh before updateUser.
     */
    void getUser(final String userId, final RoamCallback callback) {

        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onFailure(RoamErrors.networkUnavailable());
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            callback.onFailure(RoamErrors.invalidParameter());
            return;
        }

        if (TextUtils.isEmpty(prefs.getPublishKey())) {
            callback.onFailure(RoamErrors.invalidParameter());
            return;
        }

        if (prefs.getOauth() == null) {
            enableAlwaysOn();

            // updateUser runs only after the refresh finishes. A refresh failure goes straight to
            // the caller, and the user is not updated.
            api.refreshToken(new RoamActionCallback() {
                @Override
                public void onFinish() {
                    api.updateUser(userId, callback);
                }

                @Override
                public void onFailure(RoamError error) {
                    callback.onFailure(error);
                }
            });
        } else {
            api.updateUser(userId, callback);
        }
    }

    /**
     * Removes the trip row first, then its cached events. A trip unknown to the local database
     * reports tripNotFound and touches neither store.
     */
    public void deleteTrip(String tripId, RoamDeleteTripCallback callback) {
        OfflineTripDbHelper offlineTripDbHelper = OfflineTripDbHelper.getInstance(context);
        TripEventCache tripEventCache = TripEventCache.getInstance(context);
        if (offlineTripDbHelper.tripExists(tripId)) {
            offlineTripDbHelper.deleteTrip(tripId);
            tripEventCache.deleteEventsForTrip(tripId);
            callback.onSuccess("Success");
        } else {
            callback.onFailure(RoamErrors.tripNotFound());
        }
    }

    /**
     * The order decides which error is reported: trip id, then user id, then network.
     */
    public void isTripSynced(final String tripId, final RoamIsSyncTripCallback callback) {
        if (TextUtils.isEmpty(tripId)) {
            callback.onFailure(RoamErrors.invalidParameter());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onFailure(RoamErrors.networkUnavailable());
            return;
        } else {
            api.checkTripSynced(tripId, callback);
        }
    }

    /**
     * Four local checks run before anything is sent: user id, trip exists, trip ended, and trip
     * still unsynced. When the trip is not unsynced, its current sync status is put into the
     * error.
     */
    public void syncTrip(final String tripId, final RoamSyncTripCallback callback) {
        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }

        OfflineTripDbHelper dbHelper = OfflineTripDbHelper.getInstance(context);

        if(!dbHelper.tripExists(tripId)){
            callback.onFailure(RoamErrors.tripNotFound());
            return;
        }

        if(!dbHelper.isTripEnded(tripId)){
            callback.onFailure(RoamErrors.tripNotEnded());
            return;
        }

        if(!dbHelper.hasUnsyncedTrip(tripId)){
            callback.onFailure(RoamErrors.syncStatusError(dbHelper.getTripInfo(tripId).getSyncStatus()));
            return;
        }

        // The status is set before the network check. An offline call therefore still returns
        // onSuccess with sync_initiated and leaves SYNC_INITIATED stored.
        dbHelper.updateSyncStatus(tripId, OfflineTripDbHelper.SyncStatus.SYNC_INITIATED.getValue());

        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onSuccess("sync_initiated");
            return;
        } else {
            // The API call receives only the callback, not this trip id.
            api.syncTrips(callback);
        }

    }

    public void getTripDetail(final String tripId, final RoamTripDetailCallback callback) {

        if (TextUtils.isEmpty(tripId)) {
            callback.onFailure(RoamErrors.invalidParameter());
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onFailure(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }
        api.getTripDetail(tripId, callback);
    }

    /**
     * Only the trip id is checked here. No user id or network check comes before EventRecorder
     * fetches the status.
     */
    void getTripStatus(String tripId, RoamTripStatusCallback callback) {
        if (TextUtils.isEmpty(tripId)) {
            callback.onFailure(RoamErrors.invalidParameter());
            return;
        }
        EventRecorder.fetchTripStatus(context, tripId, callback);
    }

    public void getTripSummary(String tripId, final RoamTripSummaryCallback callback) {

        if (TextUtils.isEmpty(tripId)) {
            callback.onFailure(RoamErrors.invalidParameter());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }

        OfflineTripDbHelper offlineTripDbHelper = OfflineTripDbHelper.getInstance(context);
        // A locally stored trip is answered from the database even when offline. Only a trip
        // absent locally needs the network and goes to the API.
        if (offlineTripDbHelper.tripExists(tripId)) {
            offlineTripDbHelper.getTripSummary(tripId, callback);
            return;
        }
        if (NetworkUtils.isNetworkAvailable(context)) {
            api.getTripSummary(tripId, callback);
        } else {
            callback.onFailure(RoamErrors.networkUnavailable());
        }

    }

    /**
     * Stores neither value unless both the base url and the IoT endpoint are non-empty.
     * Initialisation then proceeds with the key.
     */
    void setServiceEndpoints(String key, String baseUrl, String iotEndpoint) {
        if (TextUtils.isEmpty(baseUrl)) {
            RoamLog.logError(RoamErrors.withMessage("Base url not found"));
            return;
        }
        if (TextUtils.isEmpty(iotEndpoint)) {
            RoamLog.logError(RoamErrors.withMessage("Iot endpoint not found"));
            return;
        }
        prefs.setBaseUrl(baseUrl);
        prefs.setAwsCustomerEndpoint(iotEndpoint);
        initWithKey(key);
    }

    public void createAndStartTrip(String tripId, final List<Double[]> origin, final List<Double[]> destination, boolean offline, final String description, RoamTrackingMode mode, final RoamStartTripCallback callback) {

        // Runs first and unconditionally, so tracking may already be started even if trip creation
        // or starting fails below.
        startTracking(mode);

        //if tripId present move directly to start the trip
        if (TextUtils.isEmpty(tripId)) {

            // The offline path makes no user-id check of its own. startTrip checks it only after
            // the trip has been inserted and reported as created.
            if (offline) {
                try {
                    TripEventCache tripEventCache = TripEventCache.getInstance(context);
                    OfflineTripDbHelper offlineTripDbHelper = OfflineTripDbHelper.getInstance(context);
                    String createdTripId = DistanceFilters.generateId();
                    offlineTripDbHelper.insertTrip(prefs.getUserId(), createdTripId, null);
                    tripEventCache.insertEvent(prefs.getUserId(), createdTripId, null, "created", DateUtils.getCurrentTimestamp());
                    RoamCreateTrip tripData = offlineTripDbHelper.getTrip(createdTripId);
                    // The caller hears about creation before the start attempt. It can therefore
                    // receive onCreateTripSuccess followed by onFailure from startTrip.
                    callback.onCreateTripSuccess(tripData);
                    startTrip(RoamTrackingMode.TripAction.START, createdTripId, description, callback);
                } catch (WrappedException ex) {
                    callback.onFailure(RoamErrors.tripCreationFailed());
                }
            } else {
                // The API result arrives as onCreateTripSuccess, and the start then goes through
                // startTrip with the server's trip id. onSuccess from this call is ignored.
                api.startTrip(origin, destination, new RoamStartTripCallback() {

                    @Override
                    public void onCreateTripSuccess(RoamCreateTrip trip) {
                        callback.onCreateTripSuccess(trip);
                        startTrip(RoamTrackingMode.TripAction.START, trip.getId(), description, callback);
                    }

                    @Override
                    public void onFailure(RoamError error) {
                        callback.onFailure(error);
                    }

                    @Override
                    public void onSuccess(String data) {

                    }
                });
            }
        } else {
            startTrip(RoamTrackingMode.TripAction.START, tripId, description, callback);
        }
    }

    /**
     * Same token-refresh flow as getUser, but metadata is sent with the user update and the
     * user id is not checked here.
     */
    void createUser(final String description, final JSONObject metadata, final RoamCallback callback) {

        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onFailure(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(prefs.getPublishKey())) {
            callback.onFailure(RoamErrors.invalidParameter());
            return;
        }

        if (prefs.getOauth() == null) {
            enableAlwaysOn();

            api.refreshToken(
                    new RoamActionCallback() {
                        @Override
                        public void onFinish() {
                            api.updateUserWithData(description, metadata, callback);
                        }

                        @Override
                        public void onFailure(RoamError error) {
                            callback.onFailure(error);
                        }
                    });

        } else {
            api.updateUserWithData(description, metadata, callback);
        }
    }

    /**
     * Needs a user id. The offline path stores a generated id, the metadata as its JSON string (or
     * null), and a created event with the current timestamp, then reads the trip back for the
     * callback. The online path passes origin, destination and metadata to the API.
     */
    public void createTrip(final List<Double[]> origin, final List<Double[]> destination, boolean offline, JSONObject tripMetadata, final RoamCreateTripCallback callback) {

        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }
        if (offline) {
            try {
                TripEventCache tripEventCache = TripEventCache.getInstance(context);
                OfflineTripDbHelper offlineTripDbHelper = OfflineTripDbHelper.getInstance(context);
                String tripId = DistanceFilters.generateId();
                if (tripMetadata != null) {
                    offlineTripDbHelper.insertTrip(prefs.getUserId(), tripId, tripMetadata.toString());
                } else {
                    offlineTripDbHelper.insertTrip(prefs.getUserId(), tripId, null);
                }
                tripEventCache.insertEvent(prefs.getUserId(), tripId, null, "created", DateUtils.getCurrentTimestamp());
                RoamCreateTrip tripData = offlineTripDbHelper.getTrip(tripId);
                callback.onSuccess(tripData);

            } catch (WrappedException ex) {
                callback.onFailure(RoamErrors.tripCreationFailed());
            }

        } else {
            api.createTrip(origin, destination, tripMetadata, callback);
        }
    }

    void setAllowMockLocation(boolean allow) {
        RoamLog.logInfo(allow ? "Allow mock location enabled" : "Allow mock location disabled");
        prefs.setMock(allow);
    }

    /**
     * The offline path returns the local database's trip list synchronously. Otherwise the API
     * answers through the callback.
     */
    void getActiveTrips(boolean offline, final RoamActiveTripsCallback callback) {
        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }

        if (offline) {
            OfflineTripDbHelper offlineTripDbHelper = OfflineTripDbHelper.getInstance(context);
            callback.onSuccess(offlineTripDbHelper.getAllTrips());
        } else {
            api.getActiveTrips(callback);
        }
    }

    /**
     * When AWS pub/sub is off, this only logs. Enabling sends pending locations and then flushes
     * offline data; disabling only clears the publisher flag. The message is logged only if every
     * step before it completes without an exception.
     */
    public void setPublishing(final boolean enabled, final String msg) {
        try {
            if (!prefs.isAwsPubSub()) {
                RoamLog.logError(RoamErrors.awsPubSubDisabled());
                return;
            }
            prefs.setLocationPublisher(enabled);
            if (enabled) {
                locationManager.publishPendingLocations();
                locationManager.flushOfflineData();
            }
            RoamLog.logInfo(msg);
        } catch (Exception ex) {
        }
    }

    void toggleListener(boolean locationListener, boolean eventListener, RoamCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onFailure(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }
        api.updateUserSettings(locationListener, eventListener, callback);
    }

    void toggleEvents(boolean geofenceEvents, boolean tripsEvents, boolean locationEvents, boolean nearbyEvents, RoamCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onFailure(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            callback.onFailure(RoamErrors.userIdMissing());
            return;
        }
        api.updateUserPrivacy(geofenceEvents, tripsEvents, locationEvents, nearbyEvents, callback);
    }

    boolean isLocationEnabled() {
        return LocationUtils.isLocationEnabled(context);
    }

    /**
     * Requires an OAuth token and both permissions. Stale data is flushed before a new
     * LocationFetcher with the given interval starts locating. Each call builds a new fetcher and
     * keeps no reference to it.
     */
    void startLocationUpdatesAt(int interval) {
        if (TextUtils.isEmpty(prefs.getOauth())) {
            RoamLog.logError(RoamErrors.oauthMissing());
            return;

        }

        if (!LocationUtils.hasFineLocation(context) || !LocationUtils.hasBackgroundLocation(context)) {
            RoamLog.logError(RoamErrors.locationPermissionDenied());
            return;
        }
        try {
            locationManager.flushIfStale();
            LocationFetcher fetcher = new LocationFetcher(context, interval);
            fetcher.locate();

        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Mirror of updateSubscription. Your own user id clears the local flags; another user goes
     * through unsubscribeUser. EVENTS for another user does nothing here as well.
     */
    void removeSubscription(Roam.Subscribe subscribe, String userId) {

        if (TextUtils.isEmpty(prefs.getUserId())) {
            RoamLog.logError(RoamErrors.userIdMissing());
            return;
        }

        if (subscribe.equals(Roam.Subscribe.LOCATION)) {
            if (userId.equals(prefs.getUserId())) {
                setLocationSubscription(false);
            } else {
                unsubscribeUser(userId);
            }
        } else if (subscribe.equals(Roam.Subscribe.EVENTS)) {
            if (userId.equals(prefs.getUserId())) {
                setEventSubscription(false);
            }
        } else if (subscribe.equals(Roam.Subscribe.BOTH)) {
            if (userId.equals(prefs.getUserId())) {
                setLocationSubscription(false);
                setEventSubscription(false);
            } else {
                unsubscribeUser(userId);
            }
        }

    }

    /**
     * Like enablePublish, but the publish settings are saved with false. savePublish still runs
     * when setPublishing returned early.
     */
    public void enablePublishOnly(RoamPublish publish) {
        setPublishing(true, "Location publish only enabled");
        prefs.savePublish(publish, false);
    }

    /**
     * The LifecycleTracker is registered on the first call only, so calls through resetAndInit and
     * setServiceEndpoints do not add another.
     */
    void initWithKey(final String key) {
        if (lifecycleTracker == null) {
            lifecycleTracker = new LifecycleTracker(context, prefs, locationManager);
            ((Application) context).registerActivityLifecycleCallbacks(lifecycleTracker);
        }

        // The key is stored before the network and empty checks, so it is kept even when those
        // checks stop initialisation. getUser and createUser later require it to be
        // non-empty.
        prefs.setPublishKey(key);

        if (!NetworkUtils.isNetworkAvailable(context)) {
            RoamLog.logError(RoamErrors.networkUnavailable());
            return;
        }

        if (TextUtils.isEmpty(key)) {
            RoamLog.logError(RoamErrors.invalidParameter());
            return;
        }

        // A stored token, even an empty one, skips the refresh. The refresh result is only logged,
        // because no caller callback exists here.
        if (prefs.getOauth() == null) {
            enableAlwaysOn();

            api.refreshToken(
                    new RoamActionCallback() {

                        @Override
                        public void onFinish() {
                            RoamLog.logInfo("Success");
                        }

                        @Override
                        public void onFailure(RoamError error) {
                            RoamLog.logError(error);
                        }
                    }
            );
        }
    }

    void setLogger(boolean log) {
        prefs.setLogger(log);
    }

    boolean hasFineLocation() {
        return LocationUtils.hasFineLocation(context);
    }

    /**
     * Negative values are ignored, and zero is stored. No updateTracking call follows, so nothing
     * here restarts tracking.
     */
    public void setUpdateInterval(int timeInterval) {
        if (timeInterval >= 0) {
            prefs.setStationaryInterval(timeInterval);
        }

    }

    /**
     * The first call stores the version. Later, a different version (compared ignoring case)
     * together with a non-null user id triggers a device-info refresh. This method never
     * overwrites a stored version, so each such call refreshes again.
     */
    void checkSdkVersion(final String sdkVersion) {

        if (prefs.getSdkVersion() == null) {
            prefs.setSdkVersion(sdkVersion);
        } else {
            if (!sdkVersion.equalsIgnoreCase(prefs.getSdkVersion())) {

                if (prefs.getUserId() != null) {
                    api.refreshDeviceInfo();
                }
            }
        }
    }

    /**
     * Logs first, then stores the flag and calls updateTracking so the location manager applies
     * it. Any exception ends the method silently.
     */
    public void setOfflineTracking(final boolean enabled) {
        try {
            RoamLog.logInfo(
                    enabled ? "Offline tracking enabled" : "Offline tracking disabled");
            prefs.setOfflineTracking(enabled);
            locationManager.updateTracking();

        } catch (Exception ex) {
        }
    }

    boolean hasBackgroundLocation() {
        return LocationUtils.hasBackgroundLocation(context);
    }

    public void disableAccuracyEngine() {
        prefs.setAccuracyEngine(false);
        prefs.setAccuracyFilter(0);
        RoamLog.logInfo("Accuracy engine disabled");
    }

    /**
     * The order decides which error is logged: network, then description, then user id.
     */
    void setDescription(final String description) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            RoamLog.logError(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(description)) {
            RoamLog.logError(RoamErrors.invalidParameter());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            RoamLog.logError(RoamErrors.userIdMissing());
            return;
        }
        api.updateDescription(description);
    }

    /**
     * Four gates, each of which only logs when it fails: network, user id, pub/sub, and the event
     * listener setting. The flag is stored before the realtime client is told to subscribe or
     * unsubscribe.
     */
    void setEventSubscription(boolean enable) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            RoamLog.logError(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            RoamLog.logError(RoamErrors.userIdMissing());
            return;
        }
        if (!prefs.isAwsPubSub()) {
            RoamLog.logError(RoamErrors.awsPubSubDisabled());
            return;
        }

        if (!prefs.isEventListener()) {
            RoamLog.logError(RoamErrors.listenerNotEnabled());
            return;
        }

        prefs.setSubscribeEvents(enable);
        if (enable) {
            RoamLog.logInfo("Subscribed events successfully");
            RoamClient.getInstance(context).subscribeEvents();
        } else {
            RoamLog.logInfo("Unsubscribed events successfully");
            RoamClient.getInstance(context).unSubscribeEvents();
        }
    }

    void disableBatteryOptimization() {
        LocationUtils.disableBatteryOptimization(context);
    }

    void setDeviceToken(final String token) {

        // The token is saved before every check, so it is kept even when offline, empty, or
        // without a user. Device info is uploaded only when all three checks pass.
        prefs.setDeviceToken(token);
        if (!NetworkUtils.isNetworkAvailable(context)) {
            RoamLog.logError(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(token)) {
            RoamLog.logError(RoamErrors.invalidParameter());
            return;
        }
        // A missing user id returns here without logging, unlike the other checks.
        if (TextUtils.isEmpty(prefs.getUserId())) {
            return;
        }
        api.uploadDeviceInfo();
    }

    /**
     * Changes only the stored flag. Unlike setEventSubscription, it makes no realtime-client call
     * and needs no network.
     */
    void setLocationSubscription(boolean enable) {
        if (TextUtils.isEmpty(prefs.getUserId())) {
            RoamLog.logError(RoamErrors.userIdMissing());
            return;
        }

        if (!prefs.isAwsPubSub()) {
            RoamLog.logError(RoamErrors.awsPubSubDisabled());
            return;
        }

        if (!prefs.isLocationListener()) {
            RoamLog.logError(RoamErrors.listenerNotEnabled());
            return;
        }
        String msg;
        if (enable) {
            msg = "Subscribed location successfully";
        } else {
            msg = "Unsubscribed location successfully";
        }
        RoamLog.logInfo(msg);
        prefs.setSubscribeLocation(enable);
    }

    public void enableAccuracyEngine() {
        prefs.setAccuracyEngine(true);
        prefs.setAccuracyFilter(50);
        RoamLog.logInfo("Accuracy engine enabled");
    }

    /**
     * Holds one trip at a time. The trip must exist locally. Repeating the trip already stored is
     * rejected, while a different trip id replaces it.
     */
    void subscribeTrip(String tripId) {
        if (TextUtils.isEmpty(tripId)) {
            RoamLog.logError(RoamErrors.invalidParameter());
            return;
        }
        OfflineTripDbHelper offlineTripDbHelper = OfflineTripDbHelper.getInstance(context);
        if (!offlineTripDbHelper.tripExists(tripId)) {

            RoamLog.logError(RoamErrors.tripNotSaved());
            return;
        }
        if (!TextUtils.isEmpty(prefs.getSubscribeTrip())) {
            if (prefs.getSubscribeTrip().equals(tripId)) {
                RoamLog.logError(RoamErrors.tripAlreadySubscribed());
                return;
            }
        }
        RoamLog.logInfo("Subscribed trip successfully");
        prefs.setSubscribeTrip(tripId);
    }

    void flushLogs() {
        Logger.getInstance(context).flush();
    }

    /**
     * Adds userId to the stored set of followed users, then resubscribes the realtime client to
     * the whole set. Example: stored {a}, subscribe b, and the client receives {a, b}. A duplicate
     * id leaves the set unchanged, but the resubscribe still runs.
     */
    void subscribeUser(final String userId) {

        if (!NetworkUtils.isNetworkAvailable(context)) {
            RoamLog.logError(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(prefs.getUserId())) {
            RoamLog.logError(RoamErrors.userIdMissing());
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            RoamLog.logError(RoamErrors.invalidParameter());
            return;
        }
        if (!prefs.isAwsPubSub()) {
            RoamLog.logError(RoamErrors.awsPubSubDisabled());
            return;
        }

        Set<String> users = new HashSet<>();

        // An empty stored set is replaced by a fresh HashSet before adding. getSubscribeUsers must
        // not return null, because size is called on it.
        if (prefs.getSubscribeUsers().size() != 0) {
            users = prefs.getSubscribeUsers();
        }

        users.add(userId);
        prefs.setSubscribeUsers(users);
        RoamLog.logInfo("Subscribed users location successfully");
        if (prefs.getSubscribeUsers().size() != 0) {
            RoamClient.getInstance(context).subscribeUserLocations(prefs.getSubscribeUsers());
        }
    }

    String getDeviceToken() {
        return prefs.getDeviceToken();
    }

    /**
     * tripId is only checked for being non-empty. Whatever trip is stored is cleared, even one
     * with a different id.
     */
    void unsubscribeTrip(String tripId) {
        if (TextUtils.isEmpty(tripId)) {
            RoamLog.logError(RoamErrors.invalidParameter());
            return;
        }

        if (TextUtils.isEmpty(prefs.getSubscribeTrip())) {
            RoamLog.logError(RoamErrors.noSubscribedTrip());
            return;
        }

        RoamLog.logInfo("Unsubscribed trip successfully");
        prefs.clearSubscribeTrip();
    }

    /**
     * Unlike subscribeUser, this makes no user-id or pub/sub check. An empty stored set is
     * reported as invalidParameter.
     */
    void unsubscribeUser(String userId) {

        if (!NetworkUtils.isNetworkAvailable(context)) {
            RoamLog.logError(RoamErrors.networkUnavailable());
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            RoamLog.logError(RoamErrors.invalidParameter());
            return;
        }

        if (prefs.getSubscribeUsers().size() == 0) {
            RoamLog.logError(RoamErrors.invalidParameter());
            return;
        }
        // The realtime client is told to unsubscribe before the id is removed from the stored set.
        // An id not in a non-empty set still goes through both steps.
        RoamClient.getInstance(context).unSubscribeUserLocations(userId);
        Set<String> users = prefs.getSubscribeUsers();
        users.remove(userId);

        prefs.setSubscribeUsers(users);
        RoamLog.logInfo("Unsubscribed users location successfully");

    }

    /**
     * Whether the system may still restrict the app to save battery.
     */
    boolean isBatteryOptimizationEnabled() {
        return LocationUtils.isBatteryOptimizationEnabled(context);
    }

    boolean isLocationTracking() {
        return prefs.isSdkTracking();
    }

    public void stopPublishing() {
        setPublishing(false, "Location stop publishing");
    }

    /**
     * Trip tracking state is cleared before SDK tracking, and the location manager is stopped
     * last. stopTrip with dayEnd calls this before sending FORCE_STOP.
     */
    public void stopTracking() {
        try {
            // keeps the checked catch below valid
            if (false) {
                throw (WrappedException) null;
            }
            Logger.getInstance(context).log("Method: stopTracking()");
            Logger.getInstance(context).log("Tracking stopped");
            prefs.stopTripTracking();
            RoamLog.logInfo("Tracking stopped");
            prefs.stopSdkTracking();
            locationManager.stopTracking();
        } catch (WrappedException ignored) {
        }
    }

}
