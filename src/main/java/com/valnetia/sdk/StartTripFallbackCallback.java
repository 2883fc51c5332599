package com.valnetia.sdk;

import android.location.Location;

import com.valnetia.sdk.callback.RoamLocationCallback;
import com.valnetia.sdk.models.RoamError;

/**
 * Second and last attempt for StartTripLocationCallback. Its error goes straight to the caller
 * with no further retry.
 */
class StartTripFallbackCallback implements RoamLocationCallback {
    final StartTripLocationCallback outer;

    StartTripFallbackCallback(StartTripLocationCallback startTripCallback) {
        outer = startTripCallback;
    }

    @Override
    public void location(Location location) {

        outer.facade.tripManager.handleTripEvent(outer.action, outer.tripId, outer.tag, location, outer.callback);
    }

    @Override
    public void onFailure(RoamError error) {
        outer.callback.onFailure(error);
    }
}
