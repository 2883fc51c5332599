/*
 * A read-only holder with no constructor or setters, filled by JSON binding through the field
 * names, which is why they keep the underscores. Renaming a field would leave it unset.
 */
package com.valnetia.sdk.models;

import com.google.gson.JsonObject;

/**
 * Another user's location as published on the realtime channel, in the field names of
 * RequestBodyFactory.buildLocationBody.
 */
public class RoamLocationReceived {
    private String user_id;
    private String location_id;
    private double latitude;
    private double longitude;
    private double altitude;
    private double speed;
    private double course;
    private double horizontal_accuracy;
    private String activity;
    /**
     * Kept as the string that was sent, not parsed into a date.
     */
    private String recorded_at;
    /**
     * Kept as an untyped JsonObject, so whatever keys the publisher put in pass through unchanged.
     */
    private JsonObject metadata;

    public String getUser_id() {
        return user_id;
    }

    public String getLocation_id() {
        return location_id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    public double getHorizontal_accuracy() {
        return horizontal_accuracy;
    }

    public String getActivity() {
        return activity;
    }

    public String getRecorded_at() {
        return recorded_at;
    }

    public JsonObject getMetadata() {
        return metadata;
    }
}
