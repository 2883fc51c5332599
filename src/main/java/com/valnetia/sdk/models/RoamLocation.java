/*
 * Bundles a fix with its user, activity, two timestamps and the metadata, all set once in the
 * constructor, since there are no setters. Only the location and activity can be read back.
 */
package com.valnetia.sdk.models;

import android.location.Location;

import org.json.JSONObject;

/**
 * A fix handed to RoamReceiver.onLocationUpdated, with the publish metadata in force.
 */
public class RoamLocation {
    private String userId;
    private Location location;
    private String activity;
    /**
     * timestamp and localTimestamp are two separate strings for the same fix, and neither is
     * parsed here.
     */
    private String timestamp;
    private String localTimestamp;
    private JSONObject metadata;

    public RoamLocation(String userId, Location location, String activity, String timestamp,
                        String localTimestamp, JSONObject metadata) {
        this.userId = userId;
        this.location = location;
        this.activity = activity;
        this.timestamp = timestamp;
        this.localTimestamp = localTimestamp;
        this.metadata = metadata;
    }

    public Location getLocation() {
        return location;
    }

    public String getActivity() {
        return activity;
    }
}
