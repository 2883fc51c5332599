/*
 * Sends the SDK's user, trip and sync requests to the tracking server through Retrofit and routes
 * each reply to a caller callback. Most public methods build a call from TrackingSettings values
 * (base URL, OAuth token, user id) and hand it to enqueueRequest, which sorts the reply by HTTP
 * status and by RequestType. Trip detail, summary, creation, start and sync-status calls use their
 * own response handler classes instead. A 401 on any request except the token request triggers
 * refreshToken, which stores the new token and then lets the original method run again, so the
 * rebuilt call carries it. Trip actions for trips held in the local database are applied offline,
 * and syncTrips later uploads those stored trips, with a tripUpdating flag in settings that keeps
 * passes from overlapping.
 */
package com.valnetia.sdk.api;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.valnetia.sdk.RoamTrackingMode;
import com.valnetia.sdk.callback.RoamActionCallback;
import com.valnetia.sdk.callback.RoamActiveTripsCallback;
import com.valnetia.sdk.callback.RoamCallback;
import com.valnetia.sdk.callback.RoamCreateTripCallback;
import com.valnetia.sdk.callback.RoamIsSyncTripCallback;
import com.valnetia.sdk.callback.RoamLogoutCallback;
import com.valnetia.sdk.callback.RoamStartTripCallback;
import com.valnetia.sdk.callback.RoamSyncTripCallback;
import com.valnetia.sdk.callback.RoamTripCallback;
import com.valnetia.sdk.callback.RoamTripDetailCallback;
import com.valnetia.sdk.callback.RoamTripEventCallback;
import com.valnetia.sdk.callback.RoamTripSummaryCallback;
import com.valnetia.sdk.models.ApiResponse;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.EventRecorder;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.models.RoamTrip;
import com.valnetia.sdk.models.createtrip.CreateTrip;
import com.valnetia.sdk.models.gettrip.GetTrip;
import com.valnetia.sdk.models.tripsummary.TripSummary;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.offline.OfflineTripDbHelper;
import com.valnetia.sdk.offline.TripEventCache;
import com.valnetia.sdk.tracking.RoamLocationManager;
import com.valnetia.sdk.device.DeviceInfo;
import com.valnetia.sdk.utils.DateUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Process-wide singleton obtained through getInstance. Every request method reads the current
 * token from preferences when it builds its call, not when the object is created.
 */
public final class RoamApi {

    /**
     * Built lazily by the first createService call and reused afterwards, so the base URL seen on
     * that first call stays in effect for every later request.
     */
    private Retrofit retrofit = null;
    private static RoamApi instance = null;
    private Context appContext;
    private TrackingSettings preferences;

    private RoamApi(Context context) {
        // Holding the application context rather than the one passed in ties what the singleton
        // keeps to the application, not to a caller's component.
        this.appContext = context.getApplicationContext();
        preferences = TrackingSettings.getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The context given on
     * the first call is the one kept, and contexts passed later are ignored.
     */
    public static synchronized RoamApi getInstance(final Context context) {
        if (instance == null) {
            instance = new RoamApi(context);
        }
        return instance;
    }

    /**
     * Selects the parser used for a 200/201 body in enqueueRequest, and marks token requests,
     * whose 401 is reported instead of retried. TOKEN, USER, TRIP, SYNC_TRIP and TRIPS have
     * parsers; LOGOUT, CAMPAIGN and LOCATION_COUNT reach onSuccess with a null ApiResponse.
     */
    enum RequestType {
        TOKEN,
        USER,
        LOGOUT,
        TRIP,
        TRIPS,
        SYNC_TRIP,
        CAMPAIGN,
        LOCATION_COUNT
    }

    /**
     * Enqueues the call asynchronously and maps its outcome onto the four callback methods.
     * onSuccess gets the parsed body for 200/201. onFailure gets the server error for 400, and for
     * a 401 on a token request. onComplete fires after a successful token refresh on any other
     * 401. onError covers refresh failures, other statuses, transport failures and any exception
     * while reading or parsing. Callers treat onComplete as the signal to rebuild and resend their
     * own request.
     */
    private void enqueueRequest(final RequestType type, Call<ResponseBody> call, final RoamTripEventCallback callback) {

        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {

                    switch (response.code()) {
                        case 200:
                        case 201:

                            ApiResponse apiResponse = null;

                            switch (type) {
                                case TOKEN:
                                    apiResponse = ResponseParser.parseSdkToken(response.body().string());
                                    break;
                                case USER:
                                    apiResponse = ResponseParser.parseUserSettings(response.body().string());
                                    break;
                                case TRIP:
                                case SYNC_TRIP:
                                    apiResponse = ResponseParser.parseMessage(response.body().string());
                                    break;
                                case TRIPS:
                                    apiResponse = ResponseParser.parseActiveTrips(response.body().string());
                                    break;
                            }

                            callback.onSuccess(apiResponse);

                            break;

                        // The error body is parsed into a RoamError. If it cannot be read or
                        // parsed, the catch below reports unknownError through onError instead of
                        // onFailure.
                        case 400:
                            callback.onFailure(ResponseParser.parseError(response.errorBody().string()));
                            break;

                        case 401:

                            if (type.equals(RequestType.TOKEN)) {
                                // A rejected token request is reported, not retried.
                                callback.onFailure(ResponseParser.parseError(response.errorBody().string()));
                            } else {

                                // Unauthorized: refresh the token, then let the caller retry.
                                refreshToken(new RoamActionCallback() {

                                    @Override
                                    public void onFinish() {
                                        callback.onComplete();
                                    }

                                    @Override
                                    public void onFailure(RoamError error) {
                                        callback.onError(error);
                                    }
                                });

                            }

                            break;

                        default:
                            // Any status other than 200, 201, 400 and 401, for example 404 or 500,
                            // is reported as a network error.
                            callback.onError(RoamErrors.networkError());
                            break;
                    }

                } catch (Exception e) {
                    callback.onError(RoamErrors.unknownError());
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport-level failures arrive here, such as no connection or hitting one of
                // the 15-second timeouts set in createService.
                callback.onError(RoamErrors.networkError());
            }

        });

    }

    /**
     * Starts one sync request per trip without waiting for the earlier ones, so the uploads run
     * concurrently. Each trip is marked SYNC_IN_PROCESS in the database before its body is built.
     * A trip is removed from the database and from the event cache only after its own upload
     * succeeds. Each failed upload clears tripUpdating and calls onFailure with its error, so a
     * new syncTrips call can begin.
     */
    private void syncQueuedTrips(final OfflineTripDbHelper dbHelper, final List<EventRecorder> trips, final TripEventCache cache, final RoamSyncTripCallback callback) {

        try {

            for (int i = 0; i < trips.size(); i++) {

                final EventRecorder trip = trips.get(i);
                dbHelper.updateSyncStatus(trip.getTripId(), OfflineTripDbHelper.SyncStatus.SYNC_IN_PROCESS.getValue());

                RoamTripApi service = createService(preferences.getBaseUrl());
                Call<ResponseBody> call = service.syncTrip(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildSyncBody(dbHelper, trip, cache));

                enqueueRequest(RequestType.SYNC_TRIP, call, new RoamTripEventCallback() {

                    @Override
                    public void onSuccess(ApiResponse response) {

                        dbHelper.deleteTrip(trip.getTripId());
                        cache.deleteEventsForTrip(trip.getTripId());

                        // Success is reported only when getUnsyncedTrips comes back empty after
                        // this trip's removal. If it still lists, say, two trips, this upload
                        // finishes silently and tripUpdating stays set.
                        if (dbHelper.getUnsyncedTrips().size() == 0) {
                            preferences.setTripUpdating(false);
                            callback.onSuccess("Trip synced successfully");
                        }

                    }

                    // After a token refresh only this trip is resent; the pass goes on, so the
                    // tripUpdating flag stays set.
                    @Override
                    public void onComplete() {
                        syncQueuedTrips(dbHelper, Collections.singletonList(trip), cache, callback);
                    }

                    @Override
                    public void onError(RoamError error) {
                        preferences.setTripUpdating(false);
                        callback.onFailure(error);
                    }

                    @Override
                    public void onFailure(RoamError error) {
                        preferences.setTripUpdating(false);
                        callback.onFailure(error);
                    }

                });

            }

        } catch (Exception ex) {
            // An exception while marking, reading or building a body stops the loop. Trips already
            // enqueued keep running, and their callbacks can still fire after this failure is
            // reported.
            preferences.setTripUpdating(false);
            callback.onFailure(RoamErrors.jsonError());
        }

    }

    /**
     * Builds a client with 15-second connect, read and write timeouts. The Retrofit instance, and
     * with it the base URL, is fixed by the first call; later calls only create a new RoamTripApi
     * proxy from it.
     */
    private RoamTripApi createService(String baseUrl) {

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();

        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(buildBaseUrl(baseUrl))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(RoamTripApi.class);

    }

    private String buildBaseUrl(String baseUrl) {

        if (!TextUtils.isEmpty(baseUrl)) {
            if (URLUtil.isHttpsUrl(baseUrl) || URLUtil.isHttpUrl(baseUrl)) {
                return baseUrl;
            } else {
                return "https://" + baseUrl;
            }

        } else {
            return "https://api.tracking.example";
        }

    }

    /**
     * Reports the accumulated location count one request at a time. locationCountSync is set
     * before the request and cleared on every outcome, so calls made while a report is in flight
     * do nothing. Only a successful report clears the stored count; on errors the count is kept
     * for a later call.
     */
    public void updateLocationCount() {

        try {

            if (!preferences.isLocationCountSync()) {

                preferences.setLocationCountSync(true);
                RoamTripApi service = createService(preferences.getBaseUrl());
                Call<ResponseBody> call = service.updateLocation(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildLocationCountBody(preferences));

                enqueueRequest(RequestType.LOCATION_COUNT, call, new RoamTripEventCallback() {

                    @Override
                    public void onSuccess(ApiResponse response) {
                        preferences.setLocationCountSync(false);
                        preferences.clearLocationCount();
                        RoamLog.logInfo("Location count updated successfully");
                    }

                    @Override
                    public void onComplete() {
                        // The flag has to be cleared before the rerun, or the guard at the top
                        // would skip it and the count would not be sent after the token refresh.
                        preferences.setLocationCountSync(false);
                        updateLocationCount();
                    }

                    @Override
                    public void onError(RoamError error) {
                        preferences.setLocationCountSync(false);
                    }

                    @Override
                    public void onFailure(RoamError error) {
                        preferences.setLocationCountSync(false);
                    }

                });

            }

        } catch (Exception ex) {
            // An exception while building the request also clears the flag, so the next call can
            // try again.
            preferences.setLocationCountSync(false);
        }

    }

    /**
     * Applies a trip action. A trip present in the local database is handled offline: status,
     * cached event and location record are written locally, and the callback fires at once. Any
     * other trip is sent to the server. locationId and time are taken once per call, so a retry after
     * a token refresh uses new values.
     */
    public void handleTripEvent(final RoamTrackingMode.TripAction action, final String tripId, final String description, final Location location,
                                final RoamStartTripCallback callback) {

        final TripEventCache cache = TripEventCache.getInstance(appContext);
        final RoamLocationManager locationManager = new RoamLocationManager(appContext);
        final OfflineTripDbHelper dbHelper = OfflineTripDbHelper.getInstance(appContext);
        // This id and the timestamp below are shared by every write for the action. For one STOP,
        // for example, the status row, cached event, location manager call and EventRecorder entry
        // all carry the same locationId and time.
        final String locationId = DistanceFilters.generateId();
        final String time = DateUtils.getCurrentTimestamp();

        if (dbHelper.tripExists(tripId)) {

            try {

                switch (action) {
                    case STOP:

                        // The writes run only when the lookup of this trip's "roam:trip:ended"
                        // event yields an empty trip id. Otherwise nothing is written, and success
                        // is still reported after the switch.
                        if (TextUtils.isEmpty(cache.getEventByTripAndType(tripId, "roam:trip:ended").getTrip_id())) {

                            dbHelper.updateTripStatus(tripId, action, time);
                            cache.insertEvent(preferences.getUserId(), tripId, locationId, "ended", time);
                            // STOP, START and FORCE_STOP pass time as the third argument of
                            // stopTrip, while PAUSE and RESUME pass null there.
                            locationManager.stopTrip(location, locationId, time, action);
                            EventRecorder.record(appContext, locationId, location, DistanceFilters.ActivityType.STOP, time, preferences, tripId, action);

                        }
                        break;
                    case PAUSE:

                        // PAUSE and RESUME have no such guard, so each call writes a new status, a
                        // new cached event and a new record.
                        dbHelper.updateTripStatus(tripId, action, time);
                        cache.insertEvent(preferences.getUserId(), tripId, locationId, "paused", time);
                        locationManager.stopTrip(location, locationId, null, action);
                        EventRecorder.record(appContext, locationId, location, DistanceFilters.ActivityType.STOP, time, preferences, tripId, action);

                        break;
                    case RESUME:

                        dbHelper.updateTripStatus(tripId, action, time);
                        cache.insertEvent(preferences.getUserId(), tripId, locationId, "resumed", time);
                        locationManager.stopTrip(location, locationId, null, action);
                        EventRecorder.record(appContext, locationId, location, DistanceFilters.ActivityType.STOP, time, preferences, tripId, action);

                        break;
                    case START:

                        // START is guarded the same way through the "roam:trip:started" lookup.
                        // Unlike the other actions, it stores the point with insertRouteLocation
                        // instead of EventRecorder.record, resets the trip's progress with 0L and
                        // 0.0d, and turns trip tracking on.
                        if (TextUtils.isEmpty(cache.getEventByTripAndType(tripId, "roam:trip:started").getTrip_id())) {

                            dbHelper.updateTripStatus(tripId, action, time);
                            cache.insertEvent(preferences.getUserId(), tripId, locationId, "started", time);
                            locationManager.stopTrip(location, locationId, time, action);
                            dbHelper.insertRouteLocation(tripId, locationId, location, DistanceFilters.ActivityType.STOP, time);

                            dbHelper.updateTripProgress(tripId, 0L, 0.0d);
                            locationManager.startTripTracking();

                        }

                        break;
                    case FORCE_STOP:

                        // FORCE_STOP runs the same guarded writes as STOP and then also stops trip
                        // tracking.
                        if (TextUtils.isEmpty(cache.getEventByTripAndType(tripId, "roam:trip:ended").getTrip_id())) {

                            dbHelper.updateTripStatus(tripId, action, time);
                            cache.insertEvent(preferences.getUserId(), tripId, locationId, "ended", time);
                            locationManager.stopTrip(location, locationId, time, action);
                            EventRecorder.record(appContext, locationId, location, DistanceFilters.ActivityType.STOP, time, preferences, tripId, action);
                            locationManager.stopTripTracking();

                        }

                        break;
                }

                // Reached for every action, including guarded ones that wrote nothing.
                callback.onSuccess("Success");

            } catch (Exception ex) {
                // An exception from any local write becomes a single failure whose message names
                // the lowercased action.
                callback.onFailure(RoamErrors.withMessage("Offline Trip " + action.toString().toLowerCase() + " error "));
            }

        } else {

            // For a trip not in the local database, PAUSE, STOP and FORCE_STOP are applied to the
            // location manager before the request is sent, while START and RESUME wait for the
            // server's success. A rerun after a token refresh repeats this step with the new
            // locationId and time.
            switch (action) {
                case PAUSE:
                    locationManager.stopTrip(location, locationId, null, action);
                    break;
                case STOP:
                case FORCE_STOP:
                    locationManager.stopTrip(location, locationId, time, action);
                    break;
            }

            try {

                RoamTripApi service = createService(preferences.getBaseUrl());
                Call<ResponseBody> call = service.uploadTrips(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildTripEventBody(action, preferences.getUserId(), tripId, locationId, description, time));

                enqueueRequest(RequestType.TRIP, call, new RoamTripEventCallback() {

                    @Override
                    public void onSuccess(ApiResponse response) {

                        try {

                            // After the server accepts the action, START calls stopTrip with the
                            // time and then starts tracking, RESUME calls stopTrip with null, and
                            // FORCE_STOP stops tracking. PAUSE and STOP need nothing more here.
                            switch (action) {
                                case START:
                                    locationManager.stopTrip(location, locationId, time, action);
                                    locationManager.startTripTracking();
                                    break;
                                case RESUME:
                                    locationManager.stopTrip(location, locationId, null, action);
                                    break;
                                case FORCE_STOP:
                                    locationManager.stopTripTracking();
                                    break;
                            }

                            callback.onSuccess("Success");

                            Log.e("TAG", "online trip");

                        } catch (Exception ex) {
                            callback.onFailure(RoamErrors.withMessage("Online Trip " + action.toString().toLowerCase() + " error "));
                        }

                    }

                    @Override
                    public void onComplete() {
                        // Reruns the whole method after a token refresh. The trip is checked
                        // against the local database again, and a fresh locationId and time are used.
                        handleTripEvent(action, tripId, description, location, callback);
                    }

                    // Both error paths reach the caller as onFailure, so the callback does not
                    // show whether the error came from the server or the network.
                    @Override
                    public void onError(RoamError error) {
                        callback.onFailure(error);
                    }

                    @Override
                    public void onFailure(RoamError error) {
                        callback.onFailure(error);
                    }
                });

            } catch (JSONException e) {
                callback.onFailure(RoamErrors.jsonError());
            }

        }

    }

    /**
     * Follows handleTripEvent step for step, including its offline guards, pre-request location
     * calls and post-success tracking changes, but reports to a RoamTripCallback. A token refresh
     * reruns this method rather than handleTripEvent.
     */
    public void handleTripEventWithCallback(final RoamTrackingMode.TripAction action, final String tripId, final String description, final Location location,
                                final RoamTripCallback callback) {

        final TripEventCache cache = TripEventCache.getInstance(appContext);
        final RoamLocationManager locationManager = new RoamLocationManager(appContext);
        final OfflineTripDbHelper dbHelper = OfflineTripDbHelper.getInstance(appContext);
        final String locationId = DistanceFilters.generateId();
        final String time = DateUtils.getCurrentTimestamp();

        if (dbHelper.tripExists(tripId)) {

            try {

                switch (action) {
                    case STOP:

                        if (TextUtils.isEmpty(cache.getEventByTripAndType(tripId, "roam:trip:ended").getTrip_id())) {

                            dbHelper.updateTripStatus(tripId, action, time);
                            cache.insertEvent(preferences.getUserId(), tripId, locationId, "ended", time);
                            locationManager.stopTrip(location, locationId, time, action);
                            EventRecorder.record(appContext, locationId, location, DistanceFilters.ActivityType.STOP, time, preferences, tripId, action);

                        }
                        break;
                    case PAUSE:

                        dbHelper.updateTripStatus(tripId, action, time);
                        cache.insertEvent(preferences.getUserId(), tripId, locationId, "paused", time);
                        locationManager.stopTrip(location, locationId, null, action);
                        EventRecorder.record(appContext, locationId, location, DistanceFilters.ActivityType.STOP, time, preferences, tripId, action);

                        break;
                    case RESUME:

                        dbHelper.updateTripStatus(tripId, action, time);
                        cache.insertEvent(preferences.getUserId(), tripId, locationId, "resumed", time);
                        locationManager.stopTrip(location, locationId, null, action);
                        EventRecorder.record(appContext, locationId, location, DistanceFilters.ActivityType.STOP, time, preferences, tripId, action);

                        break;
                    case START:

                        if (TextUtils.isEmpty(cache.getEventByTripAndType(tripId, "roam:trip:started").getTrip_id())) {

                            dbHelper.updateTripStatus(tripId, action, time);
                            cache.insertEvent(preferences.getUserId(), tripId, locationId, "started", time);
                            locationManager.stopTrip(location, locationId, time, action);
                            dbHelper.insertRouteLocation(tripId, locationId, location, DistanceFilters.ActivityType.STOP, time);

                            dbHelper.updateTripProgress(tripId, 0L, 0.0d);
                            locationManager.startTripTracking();

                        }

                        break;
                    case FORCE_STOP:

                        if (TextUtils.isEmpty(cache.getEventByTripAndType(tripId, "roam:trip:ended").getTrip_id())) {

                            dbHelper.updateTripStatus(tripId, action, time);
                            cache.insertEvent(preferences.getUserId(), tripId, locationId, "ended", time);
                            locationManager.stopTrip(location, locationId, time, action);
                            EventRecorder.record(appContext, locationId, location, DistanceFilters.ActivityType.STOP, time, preferences, tripId, action);
                            locationManager.stopTripTracking();

                        }

                        break;
                }

                callback.onSuccess("Success");

            } catch (Exception ex) {
                callback.onFailure(RoamErrors.withMessage("Offline Trip " + action.toString().toLowerCase() + " error "));
            }

        } else {

            switch (action) {
                case PAUSE:
                    locationManager.stopTrip(location, locationId, null, action);
                    break;
                case STOP:
                case FORCE_STOP:
                    locationManager.stopTrip(location, locationId, time, action);
                    break;
            }

            try {

                RoamTripApi service = createService(preferences.getBaseUrl());
                Call<ResponseBody> call = service.uploadTrips(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildTripEventBody(action, preferences.getUserId(), tripId, locationId, description, time));

                enqueueRequest(RequestType.TRIP, call, new RoamTripEventCallback() {

                    @Override
                    public void onSuccess(ApiResponse response) {

                        try {

                            switch (action) {
                                case START:
                                    locationManager.stopTrip(location, locationId, time, action);
                                    locationManager.startTripTracking();
                                    break;
                                case RESUME:
                                    locationManager.stopTrip(location, locationId, null, action);
                                    break;
                                case FORCE_STOP:
                                    locationManager.stopTripTracking();
                                    break;
                            }

                            callback.onSuccess("Success");

                        } catch (Exception ex) {
                            callback.onFailure(RoamErrors.withMessage("Online Trip " + action.toString().toLowerCase() + " error "));
                        }

                    }

                    @Override
                    public void onComplete() {
                        handleTripEventWithCallback(action, tripId, description, location, callback);
                    }

                    @Override
                    public void onError(RoamError error) {
                        callback.onFailure(error);
                    }

                    @Override
                    public void onFailure(RoamError error) {
                        callback.onFailure(error);
                    }
                });

            } catch (JSONException e) {
                callback.onFailure(RoamErrors.jsonError());
            }

        }

    }

    /**
     * Fetches the stored user's active trips. The TRIPS parser fills the list that is wrapped in a
     * RoamTrip, and a 401 refreshes the token and then calls this method again with the same
     * callback.
     */
    public void getActiveTrips(final RoamActiveTripsCallback callback) {

        RoamTripApi service = createService(preferences.getBaseUrl());
        Call<ResponseBody> call = service.getFromUrl(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.activeTripPath(preferences.getUserId()));

        enqueueRequest(RequestType.TRIPS, call, new RoamTripEventCallback() {

            @Override
            public void onSuccess(ApiResponse response) {
                callback.onSuccess(new RoamTrip(response.getActiveTrips()));
            }

            @Override
            public void onComplete() {
                getActiveTrips(callback);
            }

            @Override
            public void onError(RoamError error) {
                callback.onFailure(error);
            }

            @Override
            public void onFailure(RoamError error) {
                callback.onFailure(error);
            }
        });

    }

    /**
     * Loads the user with the stored uuid and user id, plus the device brand, model and SDK
     * version. On success ApiResponse.applyUser receives the preferences and the response before
     * dispatchUser notifies the caller.
     */
    public void getUser(final RoamCallback callback) {

        RoamTripApi service = createService(preferences.getBaseUrl());
        Call<ResponseBody> call = service.getUser(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), preferences.getUuid(), preferences.getUserId(),
                DeviceInfo.getBrand(), DeviceInfo.getModel(), DeviceInfo.getSdkVersionCode(), DeviceInfo.getSdkVersionName());

        enqueueRequest(RequestType.USER, call, new RoamTripEventCallback() {

            @Override
            public void onSuccess(ApiResponse response) {
                ApiResponse.applyUser(preferences, response);
                ApiResponse.dispatchUser(response, callback);
            }

            @Override
            public void onComplete() {
                getUser(callback);
            }

            @Override
            public void onError(RoamError error) {
                callback.onFailure(error);
            }

            @Override
            public void onFailure(RoamError error) {
                callback.onFailure(error);
            }
        });

    }

    /**
     * LOGOUT has no parser, so onSuccess ignores its null response. A rerun after a token refresh
     * rebuilds the body from the stored user id.
     */
    public void logout(final RoamLogoutCallback callback) {

        try {

            RoamTripApi service = createService(preferences.getBaseUrl());
            Call<ResponseBody> call = service.logoutUser(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildUserIdBody(preferences.getUserId()));

            enqueueRequest(RequestType.LOGOUT, call, new RoamTripEventCallback() {

                @Override
                public void onSuccess(ApiResponse response) {
                    // Runs only after the server accepts the logout; a failed or rejected logout
                    // leaves the local session in place.
                    ApiResponse.clearSession(appContext, preferences);
                    callback.onSuccess("Success");
                }

                @Override
                public void onComplete() {
                    logout(callback);
                }

                @Override
                public void onError(RoamError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onFailure(RoamError error) {
                    callback.onFailure(error);
                }
            });

        } catch (JSONException e) {
            callback.onFailure(RoamErrors.jsonError());
        }

    }

    /**
     * Uploads the trips left in the offline store after publishing pending locations. With nothing
     * queued it reports success with "No trip in queue". If tripUpdating is already set it also
     * reports success, with "sync_in_process", so callers tell the cases apart by the message.
     * Otherwise it sets the flag and hands over to syncQueuedTrips, which clears it. Synchronized,
     * so the check and the setting of tripUpdating cannot interleave between calls on this
     * instance.
     */
    public synchronized void syncTrips(final RoamSyncTripCallback callback) {

        try {

            RoamLocationManager locationManager = new RoamLocationManager(appContext);
            locationManager.publishPendingLocations();

            final OfflineTripDbHelper dbHelper = OfflineTripDbHelper.getInstance(appContext);
            final List<EventRecorder> trips = dbHelper.getUnsyncedTrips();

            if (trips.size() == 0) {
                callback.onSuccess("No trip in queue");
            } else if (preferences.isTripUpdating()) {
                callback.onSuccess("sync_in_process");
            } else {
                preferences.setTripUpdating(true);
                syncQueuedTrips(dbHelper, trips, TripEventCache.getInstance(appContext), callback);
            }

        } catch (Exception ex) {
            // Any exception here clears tripUpdating and reports a generic "Trip sync error".
            preferences.setTripUpdating(false);
            callback.onFailure(RoamErrors.withMessage("Trip sync error"));
        }

    }

    /**
     * Requests a new SDK token with the publish key and the app's package name; no OAuth token is
     * sent. Because the type is TOKEN, a 401 on this request comes back through onFailure, so a
     * rejected refresh does not start another refresh.
     */
    public void refreshToken(final RoamActionCallback callback) {

        try {

            RoamTripApi service = createService(preferences.getBaseUrl());
            Call<ResponseBody> call = service.refreshToken(ApiResponse.getUserAgent(), "api.tracking.example", RequestBodyFactory.buildPublishKeyBody(preferences.getPublishKey(), appContext.getPackageName()));

            enqueueRequest(RequestType.TOKEN, call, new RoamTripEventCallback() {

                @Override
                public void onSuccess(ApiResponse response) {
                    // Stored before onFinish because every retry rebuilds its call from
                    // preferences.getOauth(). In the other order, the request would be resent with
                    // the rejected token.
                    preferences.setOauth(response.getSdkToken());
                    callback.onFinish();
                }

                @Override
                public void onComplete() {
                    callback.onFailure(RoamErrors.authError());
                }

                @Override
                public void onError(RoamError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onFailure(RoamError error) {
                    callback.onFailure(error);
                }

            });

        } catch (JSONException e) {
            callback.onFailure(RoamErrors.jsonError());
        }

    }

    /**
     * Sends the campaign value. Outcomes are only logged, and a 401 resends it after a token
     * refresh.
     */
    public void sendCampaign(final String campaign) {

        RoamTripApi service = createService(preferences.getBaseUrl());
        Call<ResponseBody> call = service.getUserCtr(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), campaign);

        enqueueRequest(RequestType.CAMPAIGN, call, new RoamTripEventCallback() {

            @Override
            public void onSuccess(ApiResponse response) {
                RoamLog.logInfo("Success");
            }

            @Override
            public void onComplete() {
                sendCampaign(campaign);
            }

            @Override
            public void onError(RoamError error) {
                RoamLog.logError(error);
            }

            @Override
            public void onFailure(RoamError error) {
                RoamLog.logError(error);
            }
        });

    }

    /**
     * Identifies the user under the given userId, which is sent in place of the stored one. When a
     * device token is stored, the request variant that also carries it is used. The check is
     * repeated on a rerun after a token refresh, so a token stored in the meantime is picked up.
     */
    public void updateUser(final String userId, final RoamCallback callback) {

        Call<ResponseBody> call;

        if (TextUtils.isEmpty(preferences.getDeviceToken())) {
            RoamTripApi service = createService(preferences.getBaseUrl());
            call = service.getUser(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), preferences.getUuid(), userId,
                    DeviceInfo.getBrand(), DeviceInfo.getModel(), DeviceInfo.getSdkVersionCode(), DeviceInfo.getSdkVersionName());
        } else {
            RoamTripApi service = createService(preferences.getBaseUrl());
            call = service.getUserWithDeviceToken(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), preferences.getUuid(),
                    preferences.getDeviceToken(), userId, DeviceInfo.getBrand(), DeviceInfo.getModel(), DeviceInfo.getSdkVersionCode(), DeviceInfo.getSdkVersionName());
        }

        enqueueRequest(RequestType.USER, call, new RoamTripEventCallback() {

            @Override
            public void onSuccess(ApiResponse response) {
                ApiResponse.applyUser(preferences, response);
                ApiResponse.dispatchUser(response, callback);
            }

            @Override
            public void onComplete() {
                updateUser(userId, callback);
            }

            @Override
            public void onError(RoamError error) {
                callback.onFailure(error);
            }

            @Override
            public void onFailure(RoamError error) {
                callback.onFailure(error);
            }
        });

    }

    /**
     * Sends the description and the metadata object in one body. A JSONException from building it is
     * reported as jsonError, and no request is sent.
     */
    public void updateUserWithData(final String description, final JSONObject metadata, final RoamCallback callback) {

        try {

            Call<ResponseBody> call;
            RoamTripApi service = createService(preferences.getBaseUrl());
            call = service.createUser(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildDeviceUpdateBody(preferences, description, metadata));

            enqueueRequest(RequestType.USER, call, new RoamTripEventCallback() {

                @Override
                public void onSuccess(ApiResponse response) {
                    ApiResponse.applyUser(preferences, response);
                    ApiResponse.dispatchUser(response, callback);
                }

                @Override
                public void onComplete() {
                    updateUserWithData(description, metadata, callback);
                }

                @Override
                public void onError(RoamError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onFailure(RoamError error) {
                    callback.onFailure(error);
                }
            });

        } catch (JSONException e) {
            callback.onFailure(RoamErrors.jsonError());
        }

    }

    /**
     * Uses IsSyncTripResponseHandler instead of enqueueRequest, so a 400 for an unknown trip
     * becomes a "not synced" answer. That handler's 401 path refreshes the token and calls this
     * method again.
     */
    public void checkTripSynced(final String tripId, final RoamIsSyncTripCallback callback) {

        RoamTripApi service = createService(preferences.getBaseUrl());
        Call<ResponseBody> call = service.getTripSyncStatus(ApiResponse.getUserAgent(), preferences.getOauth(), RequestBodyFactory.syncPath(tripId));

        call.enqueue(new IsSyncTripResponseHandler(this, callback, tripId));

    }

    /**
     * A typed GetTrip call handled by TripDetailResponseHandler, which passes on the first trip of
     * the reply and reruns this method after a 401 refresh.
     */
    public void getTripDetail(final String tripId, final RoamTripDetailCallback callback) {

        RoamTripApi service = createService(preferences.getBaseUrl());
        Call<GetTrip> call = service.getTrip(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.tripGetPath(tripId));

        call.enqueue(new TripDetailResponseHandler(this, callback, tripId));

    }

    /**
     * A typed TripSummary call handled by TripSummaryResponseHandler, which passes on the whole
     * data object and reruns this method after a 401 refresh.
     */
    public void getTripSummary(final String tripId, final RoamTripSummaryCallback callback) {

        RoamTripApi service = createService(preferences.getBaseUrl());
        Call<TripSummary> call = service.getTripSummaryByUrl(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.tripSummaryPath(tripId));

        call.enqueue(new TripSummaryResponseHandler(this, callback, tripId));

    }

    /**
     * Creates a trip from origin and destination through the createTrip endpoint with null
     * metadata. StartTripResponseHandler reports the result through onCreateTripSuccess and keeps
     * origin and destination for a rerun after a 401.
     */
    public void startTrip(final List<Double[]> origin, final List<Double[]> destination, final RoamStartTripCallback callback) {

        RoamTripApi service = createService(preferences.getBaseUrl());
        Call<CreateTrip> call = service.createTrip(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildRouteMap(preferences.getUserId(), origin, destination, null));

        call.enqueue(new StartTripResponseHandler(this, callback, origin, destination));

    }

    /**
     * Works like startTrip, but puts the metadata into the route body and reports through a
     * RoamCreateTripCallback. The handler keeps all four arguments so a retry sends the same body.
     */
    public void createTrip(final List<Double[]> origin, final List<Double[]> destination, final JSONObject metadata, final RoamCreateTripCallback callback) {

        RoamTripApi service = createService(preferences.getBaseUrl());
        Call<CreateTrip> call = service.createTrip(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildRouteMap(preferences.getUserId(), origin, destination, metadata));

        call.enqueue(new CreateTripResponseHandler(this, callback, origin, destination, metadata));

    }

    /**
     * Sends the two listener switches for the stored user. On success the returned user data goes
     * through applyUser and then to the caller, as in getUser.
     */
    public void updateUserSettings(final boolean locationListener, final boolean eventListener, final RoamCallback callback) {

        try {

            RoamTripApi service = createService(preferences.getBaseUrl());
            Call<ResponseBody> call = service.updateUser(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildListenerBody(preferences.getUserId(), locationListener, eventListener));

            enqueueRequest(RequestType.USER, call, new RoamTripEventCallback() {

                @Override
                public void onSuccess(ApiResponse response) {
                    ApiResponse.applyUser(preferences, response);
                    ApiResponse.dispatchUser(response, callback);
                }

                @Override
                public void onComplete() {
                    updateUserSettings(locationListener, eventListener, callback);
                }

                @Override
                public void onError(RoamError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onFailure(RoamError error) {
                    callback.onFailure(error);
                }
            });

        } catch (JSONException e) {
            callback.onFailure(RoamErrors.jsonError());
        }

    }

    /**
     * Sends the four event switches for the stored user. Success follows the same
     * applyUser-then-dispatchUser path as updateUserSettings.
     */
    public void updateUserPrivacy(final boolean geofenceEvents, final boolean tripsEvents, final boolean locationEvents, final boolean nearbyEvents, final RoamCallback callback) {

        try {

            RoamTripApi service = createService(preferences.getBaseUrl());
            Call<ResponseBody> call = service.updateUser(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildEventsBody(preferences.getUserId(), geofenceEvents, tripsEvents, locationEvents, nearbyEvents));

            enqueueRequest(RequestType.USER, call, new RoamTripEventCallback() {

                @Override
                public void onSuccess(ApiResponse response) {
                    ApiResponse.applyUser(preferences, response);
                    ApiResponse.dispatchUser(response, callback);
                }

                @Override
                public void onComplete() {
                    updateUserPrivacy(geofenceEvents, tripsEvents, locationEvents, nearbyEvents, callback);
                }

                @Override
                public void onError(RoamError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onFailure(RoamError error) {
                    callback.onFailure(error);
                }
            });

        } catch (JSONException e) {
            callback.onFailure(RoamErrors.jsonError());
        }

    }

    /**
     * Sends the device details built from preferences without a caller callback; results and
     * errors are only logged.
     */
    public void uploadDeviceInfo() {

        try {

            RoamTripApi service = createService(preferences.getBaseUrl());
            Call<ResponseBody> call = service.updateUser(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildDeviceRegistrationBody(preferences));

            enqueueRequest(RequestType.USER, call, new RoamTripEventCallback() {

                @Override
                public void onSuccess(ApiResponse response) {
                    RoamLog.logInfo("Success");
                }

                @Override
                public void onComplete() {
                    uploadDeviceInfo();
                }

                @Override
                public void onError(RoamError error) {
                    RoamLog.logError(error);
                }

                @Override
                public void onFailure(RoamError error) {
                    RoamLog.logError(error);
                }
            });

        } catch (JSONException e) {
            RoamLog.logError(RoamErrors.jsonError());
        }

    }

    /**
     * Uploads a new description. The returned user settings are stored, and outcomes are only
     * logged.
     */
    public void updateDescription(final String description) {

        try {

            RoamTripApi service = createService(preferences.getBaseUrl());
            Call<ResponseBody> call = service.updateUser(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildDescriptionBody(preferences, description));

            enqueueRequest(RequestType.USER, call, new RoamTripEventCallback() {

                @Override
                public void onSuccess(ApiResponse response) {
                    ApiResponse.applyUser(preferences, response);
                    RoamLog.logInfo("Success");
                }

                @Override
                public void onComplete() {
                    updateDescription(description);
                }

                @Override
                public void onError(RoamError error) {
                    RoamLog.logError(error);
                }

                @Override
                public void onFailure(RoamError error) {
                    RoamLog.logError(error);
                }
            });

        } catch (JSONException e) {
            RoamLog.logError(RoamErrors.jsonError());
        }

    }

    /**
     * Sends SDK and device details built from preferences. Only after the server accepts them is
     * the current SDK version name stored, so a failed upload leaves the previously stored version
     * unchanged.
     */
    public void refreshDeviceInfo() {

        try {

            RoamTripApi service = createService(preferences.getBaseUrl());
            Call<ResponseBody> call = service.updateUser(ApiResponse.getUserAgent(), "api.tracking.example", preferences.getOauth(), RequestBodyFactory.buildUserSdkBody(preferences));

            enqueueRequest(RequestType.USER, call, new RoamTripEventCallback() {

                @Override
                public void onSuccess(ApiResponse response) {
                    preferences.setSdkVersion(DeviceInfo.getSdkVersionName());
                    RoamLog.logInfo("Success");
                }

                @Override
                public void onComplete() {
                    refreshDeviceInfo();
                }

                @Override
                public void onError(RoamError error) {
                    RoamLog.logError(error);
                }

                @Override
                public void onFailure(RoamError error) {
                    RoamLog.logError(error);
                }
            });

        } catch (JSONException e) {
            RoamLog.logError(RoamErrors.jsonError());
        }

    }

}
