/*
 * Turns the JSON text of API responses into ApiResponse, RoamError or plain values. Each parser
 * builds a JSONObject from the whole response and reads the top-level "msg" and, for most, a
 * "data" member. A required key that is missing or has the wrong type throws JSONException, so
 * callers get either a complete result or an exception.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.models.ActiveTrips;
import com.valnetia.sdk.models.ApiResponse;
import com.valnetia.sdk.models.RoamError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResponseParser {

    /**
     * "error" is read with getString and parsed again, so it may be either a nested object or a
     * string holding JSON. The code comes from its ErrorCode key and the message from the
     * top-level msg.
     */
    static RoamError parseError(String responses) throws JSONException {
        JSONObject jsonObject = new JSONObject(responses);
        JSONObject errObj = new JSONObject(jsonObject.getString("error"));
        return new RoamError(errObj.getString("ErrorCode"), jsonObject.getString("msg"));
    }

    static boolean parseSyncStatus(String responses) throws JSONException {


        JSONObject jsonObject = new JSONObject(responses);

        // data is read as text and then parsed, so it can be an object or a JSON string.
        // sync_status must be a boolean or the text "true" or "false", or getBoolean throws.
        JSONObject dataObj = new JSONObject(jsonObject.getString("data"));
        return dataObj.getBoolean("sync_status");
    }

    /**
     * Both the token and msg are required; a response missing either one throws, even when the
     * other is present.
     */
    static ApiResponse parseSdkToken(String responses) throws JSONException {
        ApiResponse apiResponse = new ApiResponse();
        JSONObject jsonObject = new JSONObject(responses);

        JSONObject dataObj = new JSONObject(jsonObject.getString("data"));
        String token = dataObj.getString("sdk_token");
        apiResponse.setSdkToken(token);
        apiResponse.setMessage(jsonObject.getString("msg"));
        return apiResponse;
    }

    static ApiResponse parseMessage(String responses) throws JSONException {
        JSONObject jsonObject = new JSONObject(responses);

        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setMessage(jsonObject.getString("msg"));

        return apiResponse;
    }

    static ApiResponse parseActiveTrips(String responses) throws JSONException {
        ApiResponse apiResponse = new ApiResponse();
        List<ActiveTrips> tripsList = new ArrayList<>();

        JSONObject jsonObject = new JSONObject(responses);

        apiResponse.setMessage(jsonObject.getString("msg"));
        // data must be an array, and an empty one yields an empty active-trips list. A single
        // entry missing id, a required flag or a timestamp fails the whole parse.
        JSONArray tripsArray = new JSONArray(jsonObject.getString("data"));

        for (int i = 0; i < tripsArray.length(); i++) {
            JSONObject tripObject = tripsArray.getJSONObject(i);
            ActiveTrips activeTrip = new ActiveTrips(
                    tripObject.getString("id"),
                    tripObject.getBoolean("is_started"),
                    parseIsPaused(tripObject),
                    tripObject.getBoolean("is_ended"),
                    tripObject.getBoolean("is_deleted"),
                    tripObject.getString("created_at"),
                    tripObject.getString("updated_at"));
            tripsList.add(activeTrip);
        }
        apiResponse.setActiveTrips(tripsList);
        return apiResponse;
    }

    /**
     * is_paused is the only optional trip key: when it is absent the trip counts as not paused,
     * but a present value that is not a boolean still throws.
     */
    private static Boolean parseIsPaused(JSONObject tripObject) throws JSONException {
        if (tripObject.has("is_paused")) {
            return tripObject.getBoolean("is_paused");
        } else {
            return false;
        }
    }

    /**
     * All eleven data keys must be present, so one missing flag fails the whole parse and no partial
     * settings are returned.
     */
    static ApiResponse parseUserSettings(String responses) throws JSONException {


        ApiResponse apiResponse = new ApiResponse();
        JSONObject jsonObject = new JSONObject(responses);

        JSONObject dataObj = new JSONObject(jsonObject.getString("data"));

        String userId = dataObj.getString("user_id");
        apiResponse.setUserId(userId);

        String appId = dataObj.getString("app_id");
        apiResponse.setAppId(appId);

        String accountId = dataObj.getString("account_id");
        apiResponse.setAccountId(accountId);

        String projectId = dataObj.getString("project_id");
        apiResponse.setProjectId(projectId);

        String description = dataObj.getString("description");
        apiResponse.setDescription(description);

        boolean eventGeofence = dataObj.getBoolean("geofence_events");
        apiResponse.setGeofenceEvents(eventGeofence);

        boolean eventTrip = dataObj.getBoolean("trips_events");
        apiResponse.setTripsEvents(eventTrip);

        boolean eventLocation = dataObj.getBoolean("location_events");
        apiResponse.setLocationEvents(eventLocation);

        boolean eventNearBy = dataObj.getBoolean("nearby_events");
        apiResponse.setNearbyEvents(eventNearBy);

        boolean locationListener = dataObj.getBoolean("location_listener");
        apiResponse.setLocationListener(locationListener);

        boolean eventListener = dataObj.getBoolean("event_listener");
        apiResponse.setEventListener(eventListener);
        // msg is read after all data fields, so a response with complete data but no message still
        // fails.
        apiResponse.setMessage(jsonObject.getString("msg"));


        return apiResponse;
    }
}
