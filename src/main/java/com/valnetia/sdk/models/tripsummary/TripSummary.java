package com.valnetia.sdk.models.tripsummary;

/**
 * Reply of GET /v3/trips/v2/summary/<id>/: {"msg": ..., "data": summary}.
 */
public class TripSummary {
    private RoamTripSummary data;

    public RoamTripSummary getData() {
        return data;
    }
}
