package com.valnetia.sdk.models;

import android.location.Location;

/**
 * The subscribed trip's status after each recorded fix, broadcast as the
 * "com.valnetia.android.USER.TRIPS" extra to RoamReceiver.onReceiveTripStatus.
 */
public class TripStatusListener extends RoamTripStatus {

    private static final long serialVersionUID = 1L;

    public TripStatusListener(TripLocation state, Location lastLocation) {
        super(state, lastLocation);
    }
}
