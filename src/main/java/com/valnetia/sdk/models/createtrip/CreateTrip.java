package com.valnetia.sdk.models.createtrip;

import java.util.List;

/**
 * Reply of POST /v3/trips/v2/create/: {"msg": ..., "data": [trip]}.
 */
public class CreateTrip {
    private List<RoamCreateTrip> data;

    public List<RoamCreateTrip> getData() {
        return data;
    }
}
