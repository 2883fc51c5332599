/*
 * Mutable holder for one trip's summary: user, project and trip identifiers, a status string,
 * three numeric totals that start at 0.0, and a list of Route entries. Each field has a plain
 * getter and setter with no checks, so values are stored and returned exactly as given, including
 * null.
 */
package com.valnetia.sdk.models.tripsummary;

import java.util.ArrayList;
import java.util.List;

public class RoamTripSummary {
    private String user_id;
    private String project_id;
    private String trip_status;
    private String trip_id;
    private double distance_covered = 0.0;
    private double duration = 0.0;
    private double total_elevation_gain = 0.0;
    /**
     * Starts as an empty list, so getRoute returns a non-null list until setRoute replaces it;
     * setRoute accepts null, after which getRoute returns null.
     */
    private List<Route> route = new ArrayList<>();

    public double getDistance_covered() {
        return distance_covered;
    }

    public double getDuration() {
        return duration;
    }

    public String getProject_id() {
        return project_id;
    }

    /**
     * Returns the held list itself, so changes the caller makes to it show up in this summary.
     */
    public List<Route> getRoute() {
        return route;
    }

    public double getTotal_elevation_gain() {
        return total_elevation_gain;
    }

    public String getTrip_id() {
        return trip_id;
    }

    public String getTrip_status() {
        return trip_status;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setDistance_covered(double distance_covered) {
        this.distance_covered = distance_covered;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setProject_id(String project_id) {
        this.project_id = project_id;
    }

    public void setRoute(List<Route> route) {
        this.route = route;
    }

    public void setTotal_elevation_gain(double total_elevation_gain) {
        this.total_elevation_gain = total_elevation_gain;
    }

    public void setTrip_id(String trip_id) {
        this.trip_id = trip_id;
    }

    public void setTrip_status(String trip_status) {
        this.trip_status = trip_status;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
