/*
 * Describes which location and device attributes a publish request should include, as a set of
 * boolean flags plus a JSON metadata object. Callers chain Builder methods, each switching one
 * flag on, then call build, which hands the builder's current state to the private constructor to
 * make a new RoamPublish. The result is passed to Roam.publishAndSave, Roam.publishOnly or
 * Roam.updateCurrentLocation. Every flag starts false, so only the attributes a caller asks for
 * are set.
 */
package com.valnetia.sdk;

import org.json.JSONObject;

public final class RoamPublish {

    /**
     * One flag per attribute; the fields are public and not final, so any code holding a
     * RoamPublish can still change them after build.
     */
    public boolean userId,
            appId,
            altitude,
            speed,
            verticalAccuracy,
            horizontalAccuracy,
            course,
            networkStatus,
            gpsStatus,
            batteryStatus,
            airplaneMode, batterySaver,
            batteryRemaining,
            recordedAt,
            tzOffset,
            appContext,
            locationPermission,
            activity, trackingMode,
            deviceModel,
            deviceManufacturer,
            osVersion,
            geofenceEvents,
            tripsEvents,
            locationEvents,
            nearbyEvents,
            locationListener,
            eventListener,
            allowMocked;


    /**
     * With the builder default this is an empty JSONObject rather than null, but
     * Builder.metadata(null) stores null here.
     */
    public JSONObject metaData;


    /**
     * Private so instances come only from Builder.build; the arguments are all positional
     * booleans, so their order must match the call in build exactly, or flags land in the wrong
     * fields with no compile error.
     */
    private RoamPublish(boolean userId,
                        boolean appId,
                        boolean altitude,
                        boolean speed,
                        boolean verticalAccuracy,
                        boolean horizontalAccuracy,
                        boolean course,
                        boolean networkStatus,
                        boolean gpsStatus,
                        boolean batteryStatus,
                        boolean airplaneMode,
                        boolean batterySaver,
                        boolean batteryRemaining,
                        boolean recordedAt,
                        boolean tzOffset,
                        boolean appContext,
                        boolean locationPermission,
                        boolean activity,
                        boolean trackingMode,
                        boolean deviceModel,
                        boolean deviceManufacturer,
                        boolean osVersion,
                        boolean geofenceEvents,
                        boolean tripsEvents,
                        boolean locationEvents,
                        boolean nearbyEvents,
                        boolean locationListener,
                        boolean eventListener,
                        boolean allowMocked,
                        JSONObject metaData) {
        this.userId = userId;
        this.appId = appId;
        this.altitude = altitude;
        this.speed = speed;
        this.verticalAccuracy = verticalAccuracy;
        this.horizontalAccuracy = horizontalAccuracy;
        this.course = course;
        this.networkStatus = networkStatus;
        this.gpsStatus = gpsStatus;
        this.batteryStatus = batteryStatus;
        this.airplaneMode = airplaneMode;
        this.batterySaver = batterySaver;
        this.batteryRemaining = batteryRemaining;
        this.recordedAt = recordedAt;
        this.tzOffset = tzOffset;
        this.appContext = appContext;
        this.locationPermission = locationPermission;
        this.activity = activity;
        this.trackingMode = trackingMode;
        this.deviceModel = deviceModel;
        this.deviceManufacturer = deviceManufacturer;
        this.osVersion = osVersion;
        this.geofenceEvents = geofenceEvents;
        this.tripsEvents = tripsEvents;
        this.locationEvents = locationEvents;
        this.nearbyEvents = nearbyEvents;
        this.locationListener = locationListener;
        this.eventListener = eventListener;
        this.allowMocked = allowMocked;
        // The JSONObject reference is stored as given, so changes made later through the caller's
        // reference to that object are seen here too.
        this.metaData = metaData;
    }

    /**
     * Collects choices before building; a Builder can be reused, and each build call yields a new
     * RoamPublish from its state at that moment.
     */
    public static class Builder {
        /**
         * All flags default to false and the setters below only ever set them to true, so a
         * Builder cannot turn a flag back off; start from a new Builder instead.
         */
        private boolean
                userId = false,
                appId = false,
                altitude = false,
                speed = false,
                verticalAccuracy = false,
                horizontalAccuracy = false,
                course = false,
                networkStatus = false,
                gpsStatus = false,
                batteryStatus = false,
                airplaneMode = false,
                batterySaver = false,
                batteryRemaining = false,
                recordedAt = false,
                tzOffset = false,
                appContext = false,
                locationPermission = false,
                activity = false,
                trackingMode = false,
                deviceModel = false,
                deviceManufacturer = false,
                osVersion = false,
                geofenceEvents = false,
                tripsEvents = false,
                locationEvents = false,
                nearbyEvents = false,
                locationListener = false,
                eventListener = false,
                allowMocked = false;

        /**
         * Defaults to an empty object so build passes non-null metadata unless metadata(null) is
         * called.
         */
        private JSONObject metaData = new JSONObject();

        /**
         * Each setter takes no argument, sets its flag to true and returns this for chaining, e.g.
         * new Builder().userId().speed().build() gives userId and speed true and every other flag
         * false.
         */
        public Builder userId() {
            this.userId = true;
            return this;
        }

        public Builder appId() {
            this.appId = true;
            return this;
        }

        public Builder altitude() {
            this.altitude = true;
            return this;
        }

        public Builder speed() {
            this.speed = true;
            return this;
        }

        public Builder verticalAccuracy() {
            this.verticalAccuracy = true;
            return this;
        }

        public Builder horizontalAccuracy() {
            this.horizontalAccuracy = true;
            return this;
        }

        public Builder course() {
            this.course = true;
            return this;
        }

        public Builder networkStatus() {
            this.networkStatus = true;
            return this;
        }

        public Builder gpsStatus() {
            this.gpsStatus = true;
            return this;
        }

        public Builder batteryStatus() {
            this.batteryStatus = true;
            return this;
        }

        public Builder airplaneMode() {
            this.airplaneMode = true;
            return this;
        }

        public Builder batterySaver() {
            this.batterySaver = true;
            return this;
        }

        public Builder batteryRemaining() {
            this.batteryRemaining = true;
            return this;
        }

        public Builder recordedAt() {
            this.recordedAt = true;
            return this;
        }

        public Builder tzOffset() {
            this.tzOffset = true;
            return this;
        }

        public Builder appContext() {
            this.appContext = true;
            return this;
        }

        public Builder locationPermission() {
            this.locationPermission = true;
            return this;
        }

        public Builder activity() {
            this.activity = true;
            return this;
        }

        public Builder trackingMode() {
            this.trackingMode = true;
            return this;
        }

        public Builder deviceModel() {
            this.deviceModel = true;
            return this;
        }

        public Builder deviceManufacturer() {
            this.deviceManufacturer = true;
            return this;
        }

        public Builder osVersion() {
            this.osVersion = true;
            return this;
        }

        public Builder geofenceEvents() {
            this.geofenceEvents = true;
            return this;
        }

        public Builder tripsEvents() {
            this.tripsEvents = true;
            return this;
        }

        public Builder locationEvents() {
            this.locationEvents = true;
            return this;
        }

        public Builder nearbyEvents() {
            this.nearbyEvents = true;
            return this;
        }

        public Builder locationListener() {
            this.locationListener = true;
            return this;
        }

        public Builder eventListener() {
            this.eventListener = true;
            return this;
        }

        /**
         * Follows the same pattern as the other setters; the builder applies no checks, it only
         * records the flag for build.
         */
        public Builder allowMocked() {
            this.allowMocked = true;
            return this;
        }

        /**
         * Replaces rather than merges: calling metadata twice keeps only the second object.
         */
        public Builder metadata(JSONObject metaData) {
            this.metaData = metaData;
            return this;
        }

        /**
         * Two builds from one Builder share the same metaData object, since the reference is
         * passed on unchanged.
         */
        public RoamPublish build() {
            return new RoamPublish(userId, appId, altitude, speed, verticalAccuracy, horizontalAccuracy,
                    course, networkStatus, gpsStatus, batteryStatus, airplaneMode, batterySaver,
                    batteryRemaining, recordedAt, tzOffset, appContext, locationPermission, activity,
                    trackingMode, deviceModel, deviceManufacturer, osVersion, geofenceEvents,
                    tripsEvents, locationEvents, nearbyEvents, locationListener, eventListener,
                    allowMocked, metaData);
        }
    }
}
