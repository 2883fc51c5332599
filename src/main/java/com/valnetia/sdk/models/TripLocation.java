/*
 * A mutable holder filled only through its setters. A progress read sets the id, start, status,
 * duration and distance. A route point read sets the latitude and longitude.
 */
package com.valnetia.sdk.models;

/**
 * A local trip's stored progress (getTripState) or its last route point (getTripLocation).
 */
public class TripLocation {
    /**
     * fetchTripStatus treats a null or empty tripId as "trip not found", so a lookup that finds no
     * row must leave it unset.
     */
    private String tripId;
    private String tripStartedAt;
    private String tripStatus;
    /**
     * The running time in seconds from EventRecorder.runningTime: seconds since the start, less
     * the paused stretches, with an open pause counted up to the fix's time.
     */
    private long duration;
    /**
     * In metres. record reads this value, adds the leg to the new fix unless the trip was paused
     * over it, and writes the total back through updateTripProgress.
     */
    private double distanceCovered;
    private double latitude;
    private double longitude;

    public String getTripId() {
        return tripId;
    }

    public String getTripStartedAt() {
        return tripStartedAt;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public long getDuration() {
        return duration;
    }

    public double getDistanceCovered() {
        return distanceCovered;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setTripStartedAt(String tripStartedAt) {
        this.tripStartedAt = tripStartedAt;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDistanceCovered(double distanceCovered) {
        this.distanceCovered = distanceCovered;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
