package com.valnetia.sdk.models.gettrip;

import java.util.List;

/**
 * Reply of GET /v3/trips/v2/get/<id>/: {"msg": ..., "data": [trip]}.
 */
public class GetTrip {
    private List<RoamTripDetail> data;

    public List<RoamTripDetail> getData() {
        return data;
    }
}
