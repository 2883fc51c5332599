/*
 * Stores the list reference it is given and returns the same list, so later changes to that list
 * show through getTrips.
 */
package com.valnetia.sdk.models;

import java.util.List;

/**
 * The trips handed to RoamActiveTripsCallback.
 */
public class RoamTrip {
    private List<ActiveTrips> trips;

    public RoamTrip(List<ActiveTrips> trips) {
        this.trips = trips;
    }

    public List<ActiveTrips> getTrips() {
        return trips;
    }
}
