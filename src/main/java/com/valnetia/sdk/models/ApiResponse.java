/*
 * Holds one parsed REST reply, with a getter and a setter for most fields. Static helpers act on a
 * user reply. applyUser copies its ids and flags into TrackingSettings, and dispatchUser then
 * hands the same object to the app's RoamCallback. clearSession undoes the stored session after
 * logout. A caller that stores the user before dispatching keeps the settings in step with what
 * the app receives.
 */
package com.valnetia.sdk.models;

import android.content.Context;

import com.valnetia.sdk.aws.RoamClient;
import com.valnetia.sdk.callback.RoamCallback;
import com.valnetia.sdk.device.DeviceInfo;
import com.valnetia.sdk.settings.TrackingSettings;

import java.util.List;

/**
 * Parsed reply of the REST API. Each parser in ResponseParser fills only the fields its reply
 * carries; the others stay null or false.
 */
public class ApiResponse {

    /**
     * Settable only; nothing here reads it.
     */
    private String message;
    private String sdkToken;
    /**
     * Null unless the reply carried an active-trips list.
     */
    private List<ActiveTrips> activeTrips;
    private String userId;
    private String appId;
    private String accountId;
    private String projectId;
    private String description;
    private boolean geofenceEvents;
    private boolean tripsEvents;
    private boolean locationEvents;
    private boolean nearbyEvents;
    private boolean locationListener;
    private boolean eventListener;

    /**
     * Value sent in the User-Agent slot of every request: SDK version and OS version.
     */
    public static String getUserAgent() {
        // For example, an SDK version v and OS version o give "valnetia-sdk/v (Android o)".
        return "valnetia-sdk/" + DeviceInfo.getSdkVersionName() + " (Android " + DeviceInfo.getOsVersion() + ")";
    }

    /**
     * Stores the user's ids and event and listener flags from a user reply.
     */
    public static void applyUser(TrackingSettings settings, ApiResponse user) {
        // Copies ten values: the four ids and the six event and listener flags. Message, token,
        // description and active trips are not stored.
        settings.setUserId(user.getUserId());
        settings.setAppId(user.getAppId());
        settings.setAccountId(user.getAccountId());
        settings.setProjectId(user.getProjectId());
        settings.setGeofenceEvents(user.isGeofenceEvents());
        settings.setTripsEvents(user.isTripsEvents());
        settings.setLocationEvents(user.isLocationEvents());
        settings.setNearbyEvents(user.isNearbyEvents());
        settings.setLocationListener(user.isLocationListener());
        settings.setEventListener(user.isEventListener());
    }

    /**
     * Hands the user, already stored, to the app's callback.
     */
    public static void dispatchUser(ApiResponse user, RoamCallback callback) {
        // Only forwards the object; nothing is stored here, so applyUser has to run first for the
        // settings to match.
        callback.onSuccess(user);
    }

    /**
     * Ends the local session after a logout: the realtime client disconnects and the token,
     * user and event settings are removed.
     */
    public static void clearSession(Context context, TrackingSettings settings) {
        // The realtime client is disconnected first, and only then are the stored settings wiped.
        RoamClient.getInstance(context).disconnect();
        settings.clearAll();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSdkToken() {
        return sdkToken;
    }

    public void setSdkToken(String sdkToken) {
        this.sdkToken = sdkToken;
    }

    public List<ActiveTrips> getActiveTrips() {
        return activeTrips;
    }

    public void setActiveTrips(List<ActiveTrips> activeTrips) {
        this.activeTrips = activeTrips;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isGeofenceEvents() {
        return geofenceEvents;
    }

    public void setGeofenceEvents(boolean geofenceEvents) {
        this.geofenceEvents = geofenceEvents;
    }

    public boolean isTripsEvents() {
        return tripsEvents;
    }

    public void setTripsEvents(boolean tripsEvents) {
        this.tripsEvents = tripsEvents;
    }

    public boolean isLocationEvents() {
        return locationEvents;
    }

    public void setLocationEvents(boolean locationEvents) {
        this.locationEvents = locationEvents;
    }

    public boolean isNearbyEvents() {
        return nearbyEvents;
    }

    public void setNearbyEvents(boolean nearbyEvents) {
        this.nearbyEvents = nearbyEvents;
    }

    public boolean isLocationListener() {
        return locationListener;
    }

    public void setLocationListener(boolean locationListener) {
        this.locationListener = locationListener;
    }

    public boolean isEventListener() {
        return eventListener;
    }

    public void setEventListener(boolean eventListener) {
        this.eventListener = eventListener;
    }
}
