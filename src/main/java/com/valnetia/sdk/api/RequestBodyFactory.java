/*
 * Builds the request bodies and URL paths that the SDK's API calls send to its user, device, trip
 * and location endpoints. Most builders fill a fresh org.json JSONObject from their arguments,
 * TrackingSettings and DeviceInfo, then wrap its text as an application/json OkHttp RequestBody.
 * The two location builders return the JSONObject itself, and buildRouteMap returns a HashMap for
 * a converter-serialized body. The trip sync body does the most work: it joins one trip's cached
 * events from TripEventCache and its stored route points from OfflineTripDbHelper with the trip's
 * own fields. No state is kept between calls, so the methods can be used in any order.
 */
package com.valnetia.sdk.api;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valnetia.sdk.RoamTrackingMode;
import com.valnetia.sdk.device.DeviceInfo;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.DistanceFilters.ActivityType;
import com.valnetia.sdk.models.EventRecorder;
import com.valnetia.sdk.models.LocationRecord;
import com.valnetia.sdk.models.gettrip.Events;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.offline.OfflineTripDbHelper;
import com.valnetia.sdk.offline.TripEventCache;
import com.valnetia.sdk.utils.DateUtils;
import com.valnetia.sdk.utils.LocationUtils;

import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and each call builds a new object, map or string, so callers share
 * nothing through this class. A JSONException from any put or parse goes to the caller instead of
 * producing a partial body.
 */
public final class RequestBodyFactory {

    /**
     * Sends the user id and a description with four device fields. Android's JSONObject.put drops
     * the key when given null, so a null description yields a body with no "description" key
     * rather than a JSON null.
     */
    static RequestBody buildDescriptionBody(final TrackingSettings trackingSettings,
                                    String description) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", trackingSettings.getUserId());
        jsonObject.put("description", description);
        jsonObject.put("brand", DeviceInfo.getBrand());
        jsonObject.put("model", DeviceInfo.getModel());
        jsonObject.put("os_version", DeviceInfo.getSdkVersionCode());
        jsonObject.put("sdk_version", DeviceInfo.getSdkVersionName());

        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * The path helpers join the id as given, with no encoding. For example tripSummaryPath("t1")
     * gives "/v3/trips/v2/summary/t1/", and a null id becomes the text "null" inside the path.
     */
    static String tripSummaryPath(final String tripId) {
        return "/v3/trips/v2/summary/" + tripId + "/";
    }

    static String tripGetPath(final String tripId) {

        return "/v3/trips/v2/get/" + tripId + "/";
    }

    static String syncPath(final String tripId) {
        return "v3/trips/v2/sync/" + tripId + "/";
    }

    /**
     * Keyed by user id rather than trip id, and built by the same plain concatenation as the trip
     * paths.
     */
    static String activeTripPath(final String userID) {
        return "/v3/trips/active/v2/" + userID + "/";
    }

    /**
     * Body with a single user_id key. A null id leaves an empty object, because put with null
     * removes the key.
     */
    static RequestBody buildUserIdBody(String userId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", userId);
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Only device_uuid and the four device fields are always sent. TextUtils.isEmpty is true for
     * both null and "", so an unset token or description leaves its key out. Metadata is nested as
     * an object, not as its string form.
     */
    static RequestBody buildDeviceUpdateBody(TrackingSettings trackingSettings,
                                             String description,
                                             JSONObject metadata) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("device_uuid", trackingSettings.getUuid());
        if (!TextUtils.isEmpty(trackingSettings.getDeviceToken())) {
            jsonObject.put("device_token", trackingSettings.getDeviceToken());
        }
        if (!TextUtils.isEmpty(description)) {
            jsonObject.put("description", description);
        }
        if (metadata != null) {
            jsonObject.put("metadata", metadata);
        }

        jsonObject.put("brand", DeviceInfo.getBrand());
        jsonObject.put("model", DeviceInfo.getModel());
        jsonObject.put("os_version", DeviceInfo.getSdkVersionCode());
        jsonObject.put("sdk_version", DeviceInfo.getSdkVersionName());
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Unlike the update body, user_id and device_token are put without an emptiness check. An
     * empty string is sent as "", while null drops the key.
     */
    static RequestBody buildDeviceRegistrationBody(TrackingSettings trackingSettings) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", trackingSettings.getUserId());
        jsonObject.put("device_token", trackingSettings.getDeviceToken());
        jsonObject.put("brand", DeviceInfo.getBrand());
        jsonObject.put("model", DeviceInfo.getModel());
        jsonObject.put("os_version", DeviceInfo.getOsVersion());
        jsonObject.put("sdk_version", DeviceInfo.getSdkVersionName());
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Both lookups use trip.getTripId(), so the cache and the database must hold rows under the
     * same id as the EventRecorder. Events are sent as an array that may be empty. Route points
     * are sent only when at least one exists. The trip's timing, distance and metadata fields
     * follow.
     */
    public static RequestBody buildSyncBody(OfflineTripDbHelper offlineTripDbHelper,
                                            EventRecorder trip, TripEventCache tripEventCache) throws JSONException {

        JSONObject mainObject = new JSONObject();
        mainObject.put("trip_id", trip.getTripId());

        // "events" is always put, so a trip with no cached events still sends "events": [].
        JSONArray eventsArray = new JSONArray();
        List<Events> events = tripEventCache.getEventsForTrip(trip.getTripId());
        if (events.size() > 0) {
            for (int index = 0; index < events.size(); index++) {
                Events event = events.get(index);
                JSONObject eventObject = new JSONObject();
                eventObject.put("event_id", event.getId());
                eventObject.put("trip_id", event.getTrip_id());
                // Every event gets the same fixed source and version literals; the remaining
                // fields come from the cached Events row.
                eventObject.put("event_source", "roam:trip");
                eventObject.put("event_version", "1.0");
                eventObject.put("event_type", event.getEvent_type());
                eventObject.put("created_at", event.getCreated_at());
                eventObject.put("user_id", event.getUser_id());
                // location_id is optional per event: a null id leaves the key out instead of
                // writing JSON null.
                if (event.getUser_location_id() != null) {
                    eventObject.put("location_id", event.getUser_location_id());
                }

                eventsArray.put(eventObject);
            }
        }
        mainObject.put("events", eventsArray);


        JSONArray routeArray = new JSONArray();
        List<LocationRecord> routeLocations = offlineTripDbHelper.getTripLocations(trip.getTripId());
        if (routeLocations.size() > 0) {
            for (int index = 0; index < routeLocations.size(); index++) {
                LocationRecord routeLocation = routeLocations.get(index);
                JSONObject locationObject = new JSONObject();

                // The stored activity text must exactly match an ActivityType constant name.
                // Enum.valueOf throws IllegalArgumentException for any other text and
                // NullPointerException for null, and either one aborts the whole sync body.
                locationObject.put("activity", DistanceFilters.getActivity(Enum.valueOf(ActivityType.class, routeLocation.getActivity())));
                locationObject.put("lat", routeLocation.getLatitude());
                locationObject.put("lon",
                        routeLocation.getLongitude());
                locationObject.put("accuracy",
                        routeLocation.getAccuracy());
                locationObject.put("alt",
                        routeLocation.getAltitude());
                locationObject.put("location_id",
                        routeLocation.getLocationId());
                locationObject.put("recorded_at", routeLocation.getRecordedAt());
                routeArray.put(locationObject);

            }

        }

        // When no points are stored, the route key is left out entirely, unlike events, which
        // always appear.
        if (routeArray.length() > 0) {
            mainObject.put("route", routeArray);
        }

        mainObject.put("user_id", trip.getUserId());
        mainObject.put("created_at", trip.getCreatedAt());
        mainObject.put("updated_at", trip.getUpdatedAt());
        mainObject.put("trip_started_at", trip.getTripStartedAt());
        mainObject.put("trip_ended_at", trip.getTripEndedAt());
        mainObject.put("distance_covered", trip.getDistanceCovered());
        mainObject.put("duration", trip.getDuration());

        // Metadata is turned into a nested JSONObject, so it is sent as an object rather than a
        // quoted string.
        if (trip.getMetadata() != null) {
            mainObject.put("metadata", new JSONObject(trip.getMetadata()));
        }


        return RequestBody.create(MediaType.parse("application/json"), mainObject.toString());

    }

    /**
     * Sends the four event-type subscription flags for a user, under the same geofence, trips,
     * location and nearby keys that the full location body reads from TrackingSettings.
     */
    static RequestBody buildEventsBody(String userId, boolean geofenceEvent, boolean tripEvent,
                                       boolean locationEvent, boolean nearBy) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", userId);
        jsonObject.put("geofence_events", geofenceEvent);
        jsonObject.put("trips_events", tripEvent);
        jsonObject.put("location_events", locationEvent);
        jsonObject.put("nearby_events", nearBy);

        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Same shape as the events body, but carries the two listener flags.
     */
    static RequestBody buildListenerBody(String userId, boolean locationListener, boolean eventListener) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", userId);
        jsonObject.put("location_listener", locationListener);
        jsonObject.put("event_listener", eventListener);

        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * user_id is omitted when empty. ended_at is taken at the moment the body is built, so the
     * route window runs from getLocationCountStartedAt() to now.
     */
    static RequestBody buildLocationCountBody(TrackingSettings trackingSettings) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (!TextUtils.isEmpty(trackingSettings.getUserId())) {
            jsonObject.put("user_id", trackingSettings.getUserId());
        }
        // count and started_at are read from settings as they stand; nothing here resets them
        // after the body is built.
        jsonObject.put("count", trackingSettings.getLocationCount());
        jsonObject.put("started_at", trackingSettings.getLocationCountStartedAt());
        jsonObject.put("ended_at", DateUtils.getCurrentTimestamp());
        jsonObject.put("type", "location_tracker");

        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Pairs the user id with the SDK version name from DeviceInfo.
     */
    static RequestBody buildUserSdkBody(TrackingSettings trackingSettings) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", trackingSettings.getUserId());
        jsonObject.put("sdk_version", DeviceInfo.getSdkVersionName());
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }


    /**
     * Carries no user or device context: only the publish key and the app's package name.
     */
    static RequestBody buildPublishKeyBody(String publishKey, String packageName) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("publish_key", publishKey);
        jsonObject.put("package_name", packageName);

        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Every action sends user_id, trip_id, location_id and version "v2", and the switch then adds
     * that action's flag. For example, STOP with timeStamp "T" and an empty description gives
     * {user_id, trip_id, location_id, version, end: true, trip_ended_at: "T"}. A null tripAction
     * makes the switch throw NullPointerException.
     */
    static RequestBody buildTripEventBody(final RoamTrackingMode.TripAction tripAction,
                                          final String userId,
                                          final String tripId,
                                          final String locationId,
                                          final String description,
                                          final String timeStamp) throws JSONException {
        JSONObject mainObject = new JSONObject();
        mainObject.put("user_id", userId);
        mainObject.put("trip_id", tripId);
        mainObject.put("location_id", locationId);
        mainObject.put("version", "v2");

        switch (tripAction) {
            case START:
                mainObject.put("start", true);
                mainObject.put("trip_started_at", timeStamp);
                if (!TextUtils.isEmpty(description)) {
                    mainObject.put("description", description);
                }
                break;
            // Pause and resume send only their flag; timeStamp and description are ignored for
            // them.
            case PAUSE:
                mainObject.put("trip_pause", true);
                break;

            case RESUME:
                mainObject.put("trip_resume", true);
                break;

            // FORCE_STOP falls through to STOP, so both actions produce an identical body.
            case STOP:
            case FORCE_STOP:
                mainObject.put("end", true);
                mainObject.put("trip_ended_at", timeStamp);
                if (!TextUtils.isEmpty(description)) {
                    mainObject.put("description", description);
                }
                break;
        }

        return RequestBody.create(MediaType.parse("application/json"), mainObject.toString());
    }

    /**
     * Returns a JSONObject rather than a RequestBody, leaving the wrapping to the caller.
     * isPublishAndSave() selects the branch, and the result's publish_only value records which
     * branch ran. Both branches read coordinates from location, so it must be non-null, and both
     * end with the same metadata step.
     */
    public static JSONObject buildLocationBody(final Context context,
                                               final TrackingSettings trackingSettings,
                                               String locationId,
                                               ActivityType activityType,
                                               Location location,
                                               String appContext,
                                               boolean networkAvailable,
                                               String recordedAt, String trackingMode) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Full payload; otherwise only the fields enabled in the settings are published
        if (trackingSettings.isPublishAndSave()) {
            jsonObject.put("location_id", locationId);
            jsonObject.put("user_id", trackingSettings.getUserId());
            jsonObject.put("app_id", trackingSettings.getAppId());
            jsonObject.put("latitude", location.getLatitude());
            jsonObject.put("longitude", location.getLongitude());
            jsonObject.put("altitude", location.getAltitude());
            jsonObject.put("speed", location.getSpeed());
            // The 0 fallback keeps vertical_accuracy present when LocationUtils reports the
            // reading as unsupported, so the full payload's key set does not vary by device.
            if (LocationUtils.isVerticalAccuracySupported()) {
                jsonObject.put("vertical_accuracy", location.getVerticalAccuracyMeters());
            } else {
                jsonObject.put("vertical_accuracy", 0);
            }

            jsonObject.put("horizontal_accuracy", location.getAccuracy());
            jsonObject.put("course", location.getBearing());
            jsonObject.put("geofence_events", trackingSettings.getGeofenceEvents());
            jsonObject.put("trips_events", trackingSettings.getTripsEvents());
            jsonObject.put("location_events", trackingSettings.getLocationEvents());
            jsonObject.put("nearby_events", trackingSettings.getNearbyEvents());
            jsonObject.put("location_listener", trackingSettings.isLocationListener());
            jsonObject.put("event_listener", trackingSettings.isEventListener());
            // A null recordedAt is replaced by the time the body is built. A caller sending a
            // stored point must therefore pass that point's own timestamp.
            jsonObject.put("recorded_at", recordedAt == null ? DateUtils.getCurrentTimestamp() : recordedAt);
            jsonObject.put("tz_offset", DateUtils.getTimezoneOffset());
            jsonObject.put("app_context", appContext);
            jsonObject.put("network_status", networkAvailable);
            // gps_status and location_permission are hard-coded true here, whereas the offline
            // body sends gps_status false.
            jsonObject.put("gps_status", true);
            jsonObject.put("battery_status", trackingSettings.getBatteryStatus());
            jsonObject.put("battery_remaining", trackingSettings.getBatteryRemaining());
            jsonObject.put("location_permission", true);
            jsonObject.put("tracking_mode", trackingMode);
            jsonObject.put("activity", DistanceFilters.getActivity(activityType));
            jsonObject.put("allow_mocked", LocationUtils.isMockLocation(context, location));
            // sdk_version is a literal in both branches, and each branch uses its own literal.
            jsonObject.put("sdk_version", "0.0.8");
            jsonObject.put("publish_only", false);

            // Even in the full payload, these five device fields depend on their own publish
            // flags, exactly as in the publish-only branch.
            if (trackingSettings.isPublishAirplaneMode()) {
                jsonObject.put("airplane_mode", LocationUtils.isAirplaneModeOn(context));
            }
            if (trackingSettings.isPublishBatterySaver()) {
                jsonObject.put("battery_saver", LocationUtils.isBatterySaverOn(context));
            }

            if (trackingSettings.isPublishDeviceModel()) {
                jsonObject.put("device_model", DeviceInfo.getModel());
            }
            if (trackingSettings.isPublishDeviceManufacturer()) {
                jsonObject.put("device_manufacturer", DeviceInfo.getBrand());
            }
            if (trackingSettings.isPublishOsVersion()) {
                jsonObject.put("os_version", DeviceInfo.getOsVersion());
            }

        } else {
            // The reduced payload always carries location_id, latitude, longitude and sdk_version.
            // Every other key appears only when its isPublish flag is on, so with all flags off
            // the body holds just these four keys plus publish_only and any metadata.
            jsonObject.put("location_id", locationId);
            jsonObject.put("latitude", location.getLatitude());
            jsonObject.put("longitude", location.getLongitude());
            jsonObject.put("sdk_version", "r_0.0.8");

            if (trackingSettings.isPublishUserId()) {
                jsonObject.put("user_id", trackingSettings.getUserId());
            }
            if (trackingSettings.isPublishAppId()) {
                jsonObject.put("app_id", trackingSettings.getAppId());
            }
            if (trackingSettings.isPublishAltitude()) {
                jsonObject.put("altitude", location.getAltitude());
            }
            if (trackingSettings.isPublishSpeed()) {
                jsonObject.put("speed", location.getSpeed());
            }
            // Two checks apply here: the publish flag decides whether the key exists, and support
            // decides whether its value is the real reading or 0.
            if (trackingSettings.isPublishVerticalAccuracy()) {
                if (LocationUtils.isVerticalAccuracySupported()) {
                    jsonObject.put("vertical_accuracy", location.getVerticalAccuracyMeters());
                } else {
                    jsonObject.put("vertical_accuracy", 0);
                }
            }

            if (trackingSettings.isPublishHorizontalAccuracy()) {
                jsonObject.put("horizontal_accuracy", location.getAccuracy());
            }
            if (trackingSettings.isPublishCourse()) {
                jsonObject.put("course", location.getBearing());
            }
            if (trackingSettings.isPublishNetworkStatus()) {
                jsonObject.put("network_status", networkAvailable);
            }
            if (trackingSettings.isPublishGpsStatus()) {
                jsonObject.put("gps_status", true);
            }
            if (trackingSettings.isPublishBatteryStatus()) {
                jsonObject.put("battery_status", trackingSettings.getBatteryStatus());
            }
            if (trackingSettings.isPublishAirplaneMode()) {
                jsonObject.put("airplane_mode", LocationUtils.isAirplaneModeOn(context));
            }
            if (trackingSettings.isPublishBatterySaver()) {
                jsonObject.put("battery_saver", LocationUtils.isBatterySaverOn(context));
            }
            if (trackingSettings.isPublishBatteryRemaining()) {
                jsonObject.put("battery_remaining", trackingSettings.getBatteryRemaining());
            }
            if (trackingSettings.isPublishRecordedAt()) {
                // recorded_at follows the same null-to-now rule as in the full payload.
                jsonObject.put("recorded_at", recordedAt == null ? DateUtils.getCurrentTimestamp() : recordedAt);
            }
            if (trackingSettings.isPublishTzOffset()) {
                jsonObject.put("tz_offset", DateUtils.getTimezoneOffset());
            }
            if (trackingSettings.isPublishAppContext()) {
                jsonObject.put("app_context", appContext);
            }
            // There are no braces, so only the single put below is conditional; a line added
            // beneath it would run regardless of the flag.
            if (trackingSettings.isPublishLocationPermission())
                jsonObject.put("location_permission", true);

            if (trackingSettings.isPublishActivity()) {
                jsonObject.put("activity", DistanceFilters.getActivity(activityType));
            }
            if (trackingSettings.isPublishTrackingMode()) {
                jsonObject.put("tracking_mode", trackingMode);
            }

            if (trackingSettings.isPublishDeviceModel()) {
                jsonObject.put("device_model", DeviceInfo.getModel());
            }
            if (trackingSettings.isPublishDeviceManufacturer()) {
                jsonObject.put("device_manufacturer", DeviceInfo.getBrand());
            }
            if (trackingSettings.isPublishOsVersion()) {
                jsonObject.put("os_version", DeviceInfo.getOsVersion());
            }
            if (trackingSettings.isPublishGeofenceEvents()) {
                jsonObject.put("geofence_events", trackingSettings.getGeofenceEvents());
            }
            if (trackingSettings.isPublishTripsEvents()) {
                jsonObject.put("trips_events", trackingSettings.getTripsEvents());
            }
            if (trackingSettings.isPublishLocationEvents()) {
                jsonObject.put("location_events", trackingSettings.getLocationEvents());
            }
            if (trackingSettings.isPublishNearbyEvents()) {
                jsonObject.put("nearby_events", trackingSettings.getNearbyEvents());
            }
            if (trackingSettings.isPublishLocationListener()) {
                jsonObject.put("location_listener", trackingSettings.isLocationListener());
            }
            if (trackingSettings.isPublishEventListener()) {
                jsonObject.put("event_listener", trackingSettings.isEventListener());
            }
            if (trackingSettings.isPublishAllowMocked()) {
                jsonObject.put("allow_mocked", LocationUtils.isMockLocation(context, location));
            }
            jsonObject.put("publish_only", true);
        }

        // isCurrentMetadataStatus() chooses the source: the current metadata string when true, the
        // published one otherwise. A null or empty string adds no key. Text that is not a JSON
        // object makes the constructor throw JSONException, which loses the whole location body.
        if (trackingSettings.isCurrentMetadataStatus()) {
            if (!TextUtils.isEmpty(trackingSettings.getCurrentMetadata())) {
                JSONObject metaDataObject = new JSONObject(trackingSettings.getCurrentMetadata());
                jsonObject.put("metadata", metaDataObject);
            }
        } else {
            if (!TextUtils.isEmpty(trackingSettings.getMetadataPublished())) {
                JSONObject metaDataObject = new JSONObject(trackingSettings.getMetadataPublished());
                jsonObject.put("metadata", metaDataObject);
            }
        }

        return jsonObject;

    }

    /**
     * Builds a map body for a converter-serialized request instead of a RequestBody. user_id is
     * always present. Origins and destinations are stored only when they are non-null and
     * non-empty.
     */
    static HashMap<String, Object> buildRouteMap(String userId, List<Double[]> origins,
                                                 List<Double[]> destinations, JSONObject jsonObject) {
        HashMap<String, Object> routeMap = new HashMap<>();
        routeMap.put("user_id", userId);
        // However many elements the list has, the map ends with a single "origins" entry holding
        // the caller's list itself, not a copy. Later changes to that list therefore show in the
        // map.
        if (origins != null && origins.size() > 0) {
            for (int index = 0; index < origins.size(); index++) {
                routeMap.put("origins", origins);
            }

        }

        if (destinations != null && destinations.size() > 0) {
            for (int index = 0; index < destinations.size(); index++) {
                routeMap.put("destinations", destinations);
            }
        }

        if (jsonObject != null) {
            if (jsonObject.length() > 0) {
                // Gson parses the JSON text into plain maps, lists, strings and numbers, so the
                // body's serializer writes metadata as nested JSON. Gson reads every number as a
                // Double, so {"n":1} becomes n = 1.0. A null or empty jsonObject adds no metadata
                // key.
                Object o = new Gson().fromJson(jsonObject.toString(), Object.class);
                for (int index = 0; index < jsonObject.length(); index++) {
                    routeMap.put("metadata", o);
                }
            }
        }

        return routeMap;

    }

    /**
     * Builds a status-only record for when there is no fix. It has no coordinates, sends
     * gps_status false, stamps recorded_at with the current time and takes app_context from the
     * stored app state. Unlike buildLocationBody, it sends every device field regardless of
     * publish flags and adds no metadata or publish_only key.
     */
    public static JSONObject buildOfflineLocationBody(Context context,
                                                      TrackingSettings trackingSettings,
                                                      String locationId,
                                                      boolean networkStatus) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("location_id", locationId);
        jsonObject.put("user_id", trackingSettings.getUserId());
        jsonObject.put("app_id", trackingSettings.getAppId());
        jsonObject.put("network_status", networkStatus);
        jsonObject.put("gps_status", false);
        jsonObject.put("battery_status", trackingSettings.getBatteryStatus());
        jsonObject.put("airplane_mode", LocationUtils.isAirplaneModeOn(context));
        jsonObject.put("battery_saver", LocationUtils.isBatterySaverOn(context));
        jsonObject.put("battery_remaining", trackingSettings.getBatteryRemaining());
        jsonObject.put("recorded_at", DateUtils.getCurrentTimestamp());
        jsonObject.put("tz_offset", DateUtils.getTimezoneOffset());
        jsonObject.put("app_context", trackingSettings.getAppState());
        jsonObject.put("location_permission", true);
        jsonObject.put("device_model", DeviceInfo.getModel());
        jsonObject.put("device_manufacturer", DeviceInfo.getBrand());
        jsonObject.put("os_version", DeviceInfo.getOsVersion());
        jsonObject.put("sdk_version", "0.0.8");
        return jsonObject;
    }

}
