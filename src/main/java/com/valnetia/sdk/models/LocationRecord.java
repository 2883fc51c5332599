/*
 * Holds one route point in seven private fields, each filled through its setter with no checks.
 * Any field never set stays null for the strings and 0.0 for the numbers.
 */
package com.valnetia.sdk.models;

/**
 * One stored route point of a local trip, as the trip sync sends it.
 */
public class LocationRecord {
    private String activity;
    private double latitude;
    private double longitude;
    private double accuracy;
    private double altitude;
    /**
     * The id passed with the fix when it was recorded: EventRecorder.record hands its locationId
     * to insertRouteLocation along with the Location.
     */
    private String locationId;
    /**
     * Kept as the string it was stored with, not parsed into a date, just as record takes the
     * fix's time as a String.
     */
    private String recordedAt;

    /**
     * The ActivityType constant name the point was stored with, e.g. "STOP".
     */
    public String getActivity() {
        return activity;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setRecordedAt(String recordedAt) {
        this.recordedAt = recordedAt;
    }
}
