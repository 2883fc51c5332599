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
    private String recorded_at;
    private JsonObject metadata;
}
