/*
 * Persists the SDK's configuration and runtime state as named entries in a Store and exposes a
 * getter or setter for each entry through one lazily created process-wide instance. Keys fall into
 * groups: account and connection settings, a tracking-mode block written as a unit by
 * enableSdkTracking and wiped by stopSdkTracking, a family of "_pub" flags written as a unit by
 * savePublish, and the last saved location kept as text. Both group writes clear their keys before
 * putting new values, so a key the new write skips ends up removed rather than stale. clearAll,
 * clearLocation and clearLocationCount each remove a fixed list of keys and leave every other
 * entry in place.
 */
package com.valnetia.sdk.settings;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.valnetia.sdk.RoamPublish;
import com.valnetia.sdk.RoamTrackingMode;

import java.util.Set;
import java.util.UUID;

/**
 * Every accessor goes through the current store field at call time, so after reload all reads and
 * writes use the new Store.
 */
public final class TrackingSettings {
    /**
     * Set by the first getInstance call and never reset in this class, so the Context passed on
     * any later call is ignored.
     */
    private static TrackingSettings instance;
    /**
     * Not final because reload replaces it; no method keeps its own reference to an older Store.
     */
    private Store store;
    /**
     * Held as the application context, which reload passes to each new Store.
     */
    private final Context context;

    /**
     * Private so that instances come only from getInstance.
     */
    private TrackingSettings(Context context) {
        this.context = context.getApplicationContext();
        store = new Store(context);
    }

    /* Re-reads the settings through a fresh Store. */
    public void reload() {
        store = new Store(context);
    }

    /**
     * Removes the tracking-mode group. accuracyFilter is in this list although applyTrackingMode
     * never writes it, so a value from setAccuracyFilter is gone after every enableSdkTracking or
     * stopSdkTracking; call setAccuracyFilter afterwards to keep one.
     */
    private void clearTrackingKeys() {
        store.remove("desiredAccuracy");
        store.remove("updateInterval");
        store.remove("distanceFilter");
        store.remove("stopDuration");
        store.remove("accuracyFilter");
        store.remove("type");
    }

    /**
     * Removes exactly the keys savePublish writes, metadata_pub included, so nothing from an
     * earlier publish survives a later one that leaves a key out.
     */
    private void clearPublishKeys() {
        store.remove("publish_save_pub");
        store.remove("userId_pub");
        store.remove("appId_pub");
        store.remove("altitude_pub");
        store.remove("speed_pub");
        store.remove("verticalAccuracy_pub");
        store.remove("horizontalAccuracy_pub");
        store.remove("course_pub");
        store.remove("networkStatus_pub");
        store.remove("gpsStatus_pub");
        store.remove("batteryStatus_pub");
        store.remove("airplaneMode_pub");
        store.remove("batterySaver_pub");
        store.remove("batteryRemaining_pub");
        store.remove("recordedAt_pub");
        store.remove("tzOffset_pub");
        store.remove("appContext_pub");
        store.remove("locationPermission_pub");
        store.remove("activity_pub");
        store.remove("trackingMode_pub");
        store.remove("deviceModel_pub");
        store.remove("deviceManufacturer_pub");
        store.remove("osVersion_pub");
        store.remove("geofenceEvents_pub");
        store.remove("tripsEvents_pub");
        store.remove("locationEvents_pub");
        store.remove("nearbyEvents_pub");
        store.remove("locationListener_pub");
        store.remove("eventListener_pub");
        store.remove("allowMocked_pub");
        store.remove("metadata_pub");
    }

    /**
     * Singleton instance
     */

    public synchronized static TrackingSettings getInstance(Context context) {
        // The method is synchronized on the class, so two threads racing on first use still share
        // one instance, built from the first caller's Context.
        if (instance == null) {
            instance = new TrackingSettings(context);
        }

        return instance;
    }

    /**
     * Clears the group first, so afterwards it holds only this mode's values. type receives the
     * integer from getTrackingOptions().getValue(), which getType reads back.
     */
    private void applyTrackingMode(RoamTrackingMode roamTrackingMode) {
        clearTrackingKeys();
        store.put("desiredAccuracy", roamTrackingMode.getDesiredAccuracy());
        store.put("updateInterval", roamTrackingMode.getUpdateInterval());
        store.put("distanceFilter", roamTrackingMode.getDistanceFilter());
        store.put("stopDuration", roamTrackingMode.getStopDuration());
        store.put("type", roamTrackingMode.getTrackingOptions().getValue());
    }

    /**
     * Reads the plain location_listener setting; the similarly named locationListener_pub entry is
     * a separate publish flag owned by savePublish.
     */
    public boolean isLocationListener() {
        return store.getBoolean("location_listener");
    }

    public boolean isPublishTrackingMode(){ return store.getBoolean("trackingMode_pub");}

    public boolean isSubscribeLocation() {
        return store.getBoolean("subscribe_location");
    }

    public boolean isSdkTracking(){
        return store.getBoolean("sdk_tracking");
    }

    /**
     * Written only by savePublish and only for non-empty metadata; because savePublish clears the
     * key first, publishing empty metadata leaves this entry removed.
     */
    public String getMetadataPublished(){
        return store.getString("metadata_pub");
    }

    public boolean isTripUpdating() {
        return store.getBoolean("tripUpdating");
    }

    public boolean getNearbyEvents() {
        return store.getBoolean("nearby_events");
    }

    /**
     * Toggled by startTripTracking and stopTripTracking; clearAll does not touch this key.
     */
    public boolean isTripTracking(){
        return store.getBoolean("trip_tracking");
    }

    public String getProjectId() {
        return store.getString("project_id");
    }

    public boolean isPublishTripsEvents(){
        return store.getBoolean("tripsEvents_pub");
    }

    public String getPublishKey() {
        return store.getString("publishkey");
    }

    /* No secret is stored apart from the publish key, which the service also holds. */
    public String getSecretKey() {
        // Reads the same publishkey entry as getPublishKey, so setPublishKey changes both results.
        return getPublishKey();
    }

    /* Nothing turns broadcasting off, so events always reach the app. */
    public boolean isBroadcastEnabled() {
        return true;
    }

    public boolean isPublishTzOffset(){
        return store.getBoolean("tzOffset_pub");
    }

    public String getSdkVersion() {
        return store.getString("sdk_version");
    }

    public boolean isPublishUserId(){
        return store.getBoolean("userId_pub");
    }

    public int getStationaryInterval() {
        return store.getInt("stationary_interval");
    }

    public boolean isPublishVerticalAccuracy(){
        return store.getBoolean("verticalAccuracy_pub");
    }

    /**
     * Part of the tracking-mode group, so it is removed by stopSdkTracking and rewritten by
     * enableSdkTracking.
     */
    public int getStopDuration() {
        return store.getInt("stopDuration");
    }

    public void clearSubscribeTrip() {
        store.remove("subscribe_trip");
    }

    /**
     * Returns the set stored by setSubscribeUsers; clearAll removes the entry.
     */
    public Set<String> getSubscribeUsers() {
        return store.getStringSet("subscribe_user");
    }

    public void startTripTracking() {
        store.put("trip_tracking", true);
    }

    public String getOauth() {
        return store.getString("oauth");
    }

    public void stopSdkTracking(){
        // The flag goes off and then the mode keys are cleared, so getUpdateInterval,
        // getDistanceFilter, getStopDuration and getType read removed entries until
        // enableSdkTracking runs again.
        store.put("sdk_tracking", false);
        clearTrackingKeys();
    }

    public RoamTrackingMode.AppState getAppTrackingState() {
        // setAppTrackingState stores the state as its toString text; AppState.toEnum turns that
        // text back into a value here.
        return RoamTrackingMode.AppState.toEnum(store.getString("appTrackingState"));
    }

    public void stopTripTracking() {
        store.put("trip_tracking", false);
    }

    /**
     * Reads the plain trips_events setting written by setTripsEvents; isPublishTripsEvents reads
     * the separate tripsEvents_pub flag.
     */
    public boolean getTripsEvents(){
        return store.getBoolean("trips_events");
    }

    public String getSubscribeTrip() {
        return store.getString("subscribe_trip");
    }

    public int getType() {
        return store.getInt("type");
    }

    public int getUpdateInterval(){
        return store.getInt("updateInterval");
    }

    public String getUserId() {
        return store.getString("user_id");
    }

    /* Generates and stores a random id on first use. */
    public String getUuid() {
        // TextUtils.isEmpty treats both null and an empty string as missing, so either case stores
        // a new random UUID; once stored, later calls keep it.
        if (TextUtils.isEmpty(store.getString("uuid"))) {
            store.put("uuid", UUID.randomUUID().toString());
        }
        // Reads back from the store instead of returning the generated value, so callers get
        // whatever the store holds under uuid.
        return store.getString("uuid");
    }

    public boolean isAwsPubSub(){
        return store.getBoolean("aws_pub_sub");
    }

    public boolean isAwsTracking(){
        return store.getBoolean("aws_tracking");
    }

    public boolean isPublishActivity(){
        return store.getBoolean("activity_pub");
    }

    public boolean isPublishAirplaneMode(){
        return store.getBoolean("airplaneMode_pub");
    }

    public boolean isPublishAllowMocked(){
        return store.getBoolean("allowMocked_pub");
    }

    public boolean isPublishAltitude(){
        return store.getBoolean("altitude_pub");
    }

    public boolean isPublishAppContext(){
        return store.getBoolean("appContext_pub");
    }

    public boolean isPublishAppId(){
        return store.getBoolean("appId_pub");
    }

    /**
     * aws_customerEndpoint is not in this list, so getIotEndpoint still returns the endpoint after
     * this call and after clearAll.
     */
    public void clearAwsSettings(){
        store.remove("aws_tracking");
        store.remove("aws_pub_sub");
    }

    public void setAccuracyFilter(int accuracy) {
        store.put("accuracyFilter", accuracy);
    }

    public void setBatteryPercentage(long percentage) {
        // Stored as a long under batteryPercentage, which getBatteryRemaining reads; the
        // batteryRemaining_pub flag is a different entry.
        store.put("batteryPercentage", percentage);
    }

    public void saveLocation(Location location){
        // Each value is saved as text via String.valueOf, for example latitude 12.5 becomes "12.5"
        // and a fix time of 1000 ms becomes "1000"; getLastLocation parses them back with the
        // matching parse methods.
        store.put("latitude", String.valueOf(location.getLatitude()));
        store.put("longitude", String.valueOf(location.getLongitude()));
        store.put("time", String.valueOf(location.getTime()));
        store.put("speed", String.valueOf(location.getSpeed()));
    }

    public void saveCurrentMetadata(RoamPublish publish){
        // When the metadata has length zero nothing happens, so any earlier metadata_current and
        // both status flags stay as they were.
        if(publish.metaData.length() > 0){
            store.remove("metadata_current");
            store.put("metadata_current", publish.metaData.toString());
            // Both status flags are raised together whenever new metadata is saved; nothing in
            // this method lowers them.
            setCurrentMetadataStatus(true);
            setCurrentMetadataReceiveStatus(true);
        }
    }

    public void savePublish(RoamPublish publish, boolean save){
        // Clearing first means that a publish whose metadata is empty ends with no metadata_pub
        // entry, because only non-empty metadata is written back below.
        clearPublishKeys();
        // The save argument is kept under publish_save_pub and read through isPublishAndSave; it
        // is not one of the publish fields.
        store.put("publish_save_pub", save);
        store.put("userId_pub", publish.userId);
        store.put("appId_pub", publish.appId);
        store.put("altitude_pub", publish.altitude);
        store.put("speed_pub", publish.speed);
        store.put("verticalAccuracy_pub", publish.verticalAccuracy);
        store.put("horizontalAccuracy_pub", publish.horizontalAccuracy);
        store.put("course_pub", publish.course);
        store.put("networkStatus_pub", publish.networkStatus);
        store.put("gpsStatus_pub", publish.gpsStatus);
        store.put("batteryStatus_pub", publish.batteryStatus);
        store.put("airplaneMode_pub", publish.airplaneMode);
        store.put("batterySaver_pub", publish.batterySaver);
        store.put("batteryRemaining_pub", publish.batteryRemaining);
        store.put("recordedAt_pub", publish.recordedAt);
        store.put("tzOffset_pub", publish.tzOffset);
        store.put("appContext_pub", publish.appContext);
        store.put("locationPermission_pub", publish.locationPermission);
        store.put("activity_pub", publish.activity);
        store.put("trackingMode_pub", publish.trackingMode);
        store.put("deviceModel_pub", publish.deviceModel);
        store.put("deviceManufacturer_pub", publish.deviceManufacturer);
        store.put("osVersion_pub", publish.osVersion);
        store.put("geofenceEvents_pub", publish.geofenceEvents);
        store.put("tripsEvents_pub", publish.tripsEvents);
        store.put("locationEvents_pub", publish.locationEvents);
        store.put("nearbyEvents_pub", publish.nearbyEvents);
        store.put("locationListener_pub", publish.locationListener);
        store.put("eventListener_pub", publish.eventListener);
        store.put("allowMocked_pub", publish.allowMocked);
        if(publish.metaData.length() > 0) {
            store.put("metadata_pub", publish.metaData.toString());
        }
    }

    public void setAppTrackingState(RoamTrackingMode.AppState state) {
        store.put("appTrackingState", state.toString());
    }

    public void enableSdkTracking(RoamTrackingMode roamTrackingMode) {
        // The flag is set before the mode is applied, and applying the mode clears the tracking
        // keys, accuracyFilter among them.
        store.put("sdk_tracking", true);
        applyTrackingMode(roamTrackingMode);
    }

    public void setAwsCustomerEndpoint(String endpoint){
        store.put("aws_customerEndpoint", endpoint);
    }

    public void setSubscribeUsers(Set<String> set){
        store.put("subscribe_user", set);
    }

    public void setMock(boolean bool){
        store.put("mock", bool);
    }

    public boolean isPublishBatteryRemaining() {
        return store.getBoolean("batteryRemaining_pub");
    }

    public void clearLocationCount() {
        // Removes the count and its start time together; clearAll removes the same pair.
        store.remove("locationCount");
        store.remove("locationCountStartedAt");
    }

    public void setLocationCount(int count){
        store.put("locationCount", count);
    }

    public void setAccountId(String accountId) {
        store.put("account_id", accountId);
    }

    public void setLogger(boolean logger) {
        store.put("logger", logger);
    }

    public boolean isPublishBatterySaver() {
        return store.getBoolean("batterySaver_pub");
    }

    public void clearLocation(){
        // Besides the four values saveLocation writes, mqttUpdating and locationCountSync are
        // dropped too, so isMqttUpdating and isLocationCountSync read removed entries afterwards.
        store.remove("latitude");
        store.remove("longitude");
        store.remove("time");
        store.remove("speed");
        store.remove("mqttUpdating");
        store.remove("locationCountSync");
    }

    public void setStationaryInterval(int interval) {
        store.put("stationary_interval", interval);
    }

    public void setAppId(String appId) {
        store.put("app_id", appId);
    }

    public void setAwsPubSub(boolean bool){
        store.put("aws_pub_sub", bool);
    }

    public boolean isPublishBatteryStatus() {
        return store.getBoolean("batteryStatus_pub");
    }

    public void clearAll(){
        // Removes account, listener, subscription, trip-update and count entries plus the two AWS
        // flags. Keys not listed survive, among them uuid, publishkey, baseurl, sdk_version,
        // device_token, trip_tracking, sdk_tracking, subscribe_trip, the tracking-mode group and
        // every _pub flag.
        store.remove("oauth");
        store.remove("user_id");
        store.remove("app_id");
        store.remove("project_id");
        store.remove("account_id");
        store.remove("geofence_events");
        store.remove("trips_events");
        store.remove("location_events");
        store.remove("nearby_events");
        store.remove("event_listener");
        store.remove("location_listener");
        store.remove("subscribe_events");
        store.remove("subscribe_location");
        store.remove("subscribe_user");
        store.remove("tripUpdating");
        store.remove("locationCount");
        store.remove("locationCountStartedAt");
        clearAwsSettings();
    }

    public void setAppState(String state) {
        store.put("appState", state);
    }

    public void setAwsTracking(boolean bool){
        store.put("aws_tracking", bool);
    }

    public boolean isPublishCourse() {
        return store.getBoolean("course_pub");
    }

    public String getIotEndpoint() {
        // Reads the key written by setAwsCustomerEndpoint.
        return store.getString("aws_customerEndpoint");
    }

    public void setBaseUrl(String baseUrl) {
        store.put("baseurl", baseUrl);
    }

    public void setAccuracyEngine(boolean accuracyEngine) {
        store.put("accuracyEngine", accuracyEngine);
    }

    public boolean isPublishDeviceManufacturer(){
        return store.getBoolean("deviceManufacturer_pub");
    }

    public String getAccountId() {
        return store.getString("account_id");
    }

    public void setBatteryState(String state) {
        store.put("batteryState", state);
    }

    public void setCurrentMetadataReceiveStatus(boolean bool){
        store.put("current_metadata_receive_status", bool);
    }

    public boolean isPublishDeviceModel(){
        return store.getBoolean("deviceModel_pub");
    }

    public void setDeviceToken(String token) {
        store.put("device_token", token);
    }

    public void setCurrentMetadataStatus(boolean bool){
        store.put("current_metadata_status", bool);
    }

    public boolean isAccuracyEngine() {
        return store.getBoolean("accuracyEngine");
    }

    public boolean isPublishEventListener(){
        return store.getBoolean("eventListener_pub");
    }

    public int getAccuracyFilter() {
        return store.getInt("accuracyFilter");
    }

    /**
     * Stores the time text as given; getLocationCountStartedAt returns it unparsed.
     */
    public void setLocationCountStartedAt(String time){ store.put("locationCountStartedAt", time); }

    public void setEventListener(boolean bool){
        store.put("event_listener", bool);
    }

    public boolean isGpsCheck() {
        return store.getBoolean("gpsCheck");
    }

    public String getAppId() {
        return store.getString("app_id");
    }

    public void setProjectId(String projectId) {
        store.put("project_id", projectId);
    }

    public void setSubscribeEvents(boolean bool){
        store.put("subscribe_events", bool);
    }

    public boolean isPublishGeofenceEvents(){
        return store.getBoolean("geofenceEvents_pub");
    }

    public String getAppState() {
        return store.getString("appState");
    }

    public void setPublishKey(String publishKey) {
        store.put("publishkey", publishKey);
    }

    public void setGpsCheck(boolean gpsCheck) {
        store.put("gpsCheck", gpsCheck);
    }

    public boolean isPublishGpsStatus() {
        return store.getBoolean("gpsStatus_pub");
    }

    public String getBaseUrl() {
        return store.getString("baseurl");
    }

    public void setSdkVersion(String version) {
        store.put("sdk_version", version);
    }

    public void setGeofenceEvents(boolean bool){
        store.put("geofence_events", bool);
    }

    public boolean isPublishHorizontalAccuracy(){
        return store.getBoolean("horizontalAccuracy_pub");
    }

    public long getBatteryRemaining() {
        // Reads the long written by setBatteryPercentage.
        return store.getLong("batteryPercentage");
    }

    public void setOauth(String string){
        store.put("oauth", string);
    }

    public void setLocationCountSync(boolean bool){
        store.put("locationCountSync", bool);
    }

    public boolean isLocationCountSync() {
        return store.getBoolean("locationCountSync");
    }

    public String getBatteryStatus() {
        // A null or empty batteryState yields the literal "unknown"; any other stored text is
        // returned as is.
        return TextUtils.isEmpty(store.getString("batteryState")) ? "unknown" : store.getString("batteryState");
    }

    public void setSubscribeTrip(String trip) {
        store.put("subscribe_trip", trip);
    }

    public void setLocationEvents(boolean bool){
        store.put("location_events", bool);
    }

    public boolean isPublishLocationEvents(){
        return store.getBoolean("locationEvents_pub");
    }

    public void setUserId(String userId) {
        store.put("user_id", userId);
    }

    public void setLocationListener(boolean bool){
        store.put("location_listener", bool);
    }

    public boolean isCurrentMetadataReceiveStatus() {
        return store.getBoolean("current_metadata_receive_status");
    }

    public boolean isPublishLocationListener(){
        return store.getBoolean("locationListener_pub");
    }

    public boolean isCurrentMetadataStatus(){
        return store.getBoolean("current_metadata_status");
    }

    public void setLocationPublisher(boolean bool){
        store.put("locationPublisher", bool);
    }

    public boolean isPublishLocationPermission(){
        return store.getBoolean("locationPermission_pub");
    }

    public String getCurrentMetadata() {
        // Written only by saveCurrentMetadata, and only from non-empty metadata.
        return store.getString("metadata_current");
    }

    public void setSubscribeLocation(boolean bool){
        store.put("subscribe_location", bool);
    }

    public boolean isLocationPublisher() {
        return store.getBoolean("locationPublisher");
    }

    public String getDesiredAccuracy() {
        return store.getString("desiredAccuracy");
    }

    public void setNearbyEvents(boolean bool){
        store.put("nearby_events", bool);
    }

    public boolean isLogger() {
        return store.getBoolean("logger");
    }

    public String getDeviceToken() {
        return store.getString("device_token");
    }

    public void setOfflineTracking(boolean offlineTracking){
        store.put("offlineTracking", offlineTracking);
    }

    public boolean isMock(){
        return store.getBoolean("mock");
    }

    public int getDistanceFilter() {
        return store.getInt("distanceFilter");
    }

    public void setMqttUpdating(boolean updating) {
        store.put("mqttUpdating", updating);
    }

    public boolean isPublishNearbyEvents(){
        return store.getBoolean("nearbyEvents_pub");
    }

    public boolean isEventListener() {
        return store.getBoolean("event_listener");
    }

    public void setTripsEvents(boolean bool){
        store.put("trips_events", bool);
    }

    public boolean isPublishNetworkStatus(){
        return store.getBoolean("networkStatus_pub");
    }

    public boolean shouldSubscribeEvents() {
        return store.getBoolean("subscribe_events");
    }

    public void setTripUpdating(boolean bool){
        store.put("tripUpdating", bool);
    }

    /* Inverse of the stored "offlineTracking" flag. */
    public boolean isOfflineTrackingDisabled() {
        return !store.getBoolean("offlineTracking");
    }

    public void setDeleted(boolean bool){
        store.put("user_deleted", bool);
    }

    public boolean getGeofenceEvents(){
        return store.getBoolean("geofence_events");
    }

    public boolean isPublishOsVersion(){
        return store.getBoolean("osVersion_pub");
    }

    /* Returns an empty location unless all four values have been stored. */
    public Location getLastLocation() {
        // A new Location with provider "center" is built on each call; when a value is missing,
        // its fields keep the defaults of a fresh Location.
        Location location = new Location("center");
        String latitude = store.getString("latitude");
        String longitude = store.getString("longitude");
        String time = store.getString("time");
        String speed = store.getString("speed");
        // All four must be non-null because each is parsed below; one missing value skips all of
        // them rather than filling in part of the fix.
        if (latitude != null && longitude != null && time != null && speed != null) {
            location.setLatitude(Double.parseDouble(latitude));
            location.setLongitude(Double.parseDouble(longitude));
            // Parsed as a long, matching the millisecond time saveLocation wrote as text.
            location.setTime(Long.parseLong(time));
            // Speed is stored as the float's string and parsed back as it was saved.
            location.setSpeed(Float.parseFloat(speed));
        }
        return location;
    }

    public boolean isPublishAndSave() {
        // Reads the save argument given to savePublish.
        return store.getBoolean("publish_save_pub");
    }

    /**
     * Written by setLocationCount and removed by clearLocationCount and clearAll.
     */
    public int getLocationCount(){ return store.getInt("locationCount"); }

    public boolean isPublishRecordedAt(){
        return store.getBoolean("recordedAt_pub");
    }

    public String getLocationCountStartedAt(){ return store.getString("locationCountStartedAt"); }


    public boolean isMqttUpdating() {
        // Set by setMqttUpdating and removed by clearLocation.
        return store.getBoolean("mqttUpdating");
    }

    public boolean getLocationEvents(){
        return store.getBoolean("location_events");
    }

    public boolean isPublishSpeed(){
        // speed_pub is the publish flag; the measured speed itself is saved under speed by
        // saveLocation.
        return store.getBoolean("speed_pub");
    }
}
