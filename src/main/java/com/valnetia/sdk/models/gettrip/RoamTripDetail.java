package com.valnetia.sdk.models.gettrip;

import com.valnetia.sdk.models.createtrip.RoamCreateTrip;

import java.util.List;

/**
 * A trip as GET /v3/trips/v2/get/<id>/ gives it: the created trip's fields, when it started and
 * ended, and its events.
 */
public class RoamTripDetail extends RoamCreateTrip {
    private String trip_started_at;
    private String trip_ended_at;
    private List<Events> events;

    public String getTrip_started_at() {
        return trip_started_at;
    }

    public String getTrip_ended_at() {
        return trip_ended_at;
    }

    public List<Events> getEvents() {
        return events;
    }
}
