/*
 * Copies a trip's progress and the latitude and longitude of one fix into flat fields at
 * construction. Later changes to the TripLocation or the Location don't reach it. Only strings and
 * primitives are serialized, because android.location.Location is Parcelable, not Serializable.
 */
package com.valnetia.sdk.models;

import android.location.Location;

import java.io.Serializable;

/**
 * A local trip's status: its stored progress and its last route point. Serializable, since the
 * subscribed trip's status travels as an Intent extra (TripStatusListener).
 */
public class RoamTripStatus implements Serializable {

    /**
     * A fixed id, so a serialized status still reads back after compatible field changes;
     * TripStatusListener declares its own.
     */
    private static final long serialVersionUID = 1L;

    private String trip_id;
    private String trip_status;
    private String trip_started_at;
    /**
     * In metres, the sum EventRecorder.record builds from Location.distanceTo between fixes.
     */
    private double distance_covered;
    /**
     * The stored running time, which record computes in seconds with paused stretches taken out.
     */
    private long duration;
    private double latitude;
    private double longitude;

    /**
     * Both arguments are read at once, so neither may be null. EventRecorder passes getTripState
     * and getLastLocation for the same trip id.
     */
    public RoamTripStatus(TripLocation state, Location lastLocation) {
        trip_id = state.getTripId();
        trip_status = state.getTripStatus();
        trip_started_at = state.getTripStartedAt();
        distance_covered = state.getDistanceCovered();
        duration = state.getDuration();
        latitude = lastLocation.getLatitude();
        longitude = lastLocation.getLongitude();
    }

    public String getTrip_id() {
        return trip_id;
    }

    public String getTrip_status() {
        return trip_status;
    }

    public String getTrip_started_at() {
        return trip_started_at;
    }

    public double getDistance_covered() {
        return distance_covered;
    }

    public long getDuration() {
        return duration;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
