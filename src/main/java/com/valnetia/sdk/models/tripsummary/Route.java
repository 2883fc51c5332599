/*
 * Plain mutable holder for one route point of a trip summary: activity, altitude, recording time
 * as a string and coordinates of the shared createtrip type, each with a getter and a setter;
 * nothing is checked or converted.
 */
package com.valnetia.sdk.models.tripsummary;

import com.valnetia.sdk.models.createtrip.Coordinates;

/**
 * One route point of a trip summary.
 */
public class Route {
    private String activity;
    /**
     * When unset this reads as 0.0, which cannot be told apart from a real altitude of zero.
     */
    private double altitude;
    private String recorded_at;
    private Coordinates coordinates;

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public String getRecorded_at() {
        return recorded_at;
    }

    public void setRecorded_at(String recorded_at) {
        this.recorded_at = recorded_at;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
}
