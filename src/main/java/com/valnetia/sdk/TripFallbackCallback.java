package com.valnetia.sdk;

import android.location.Location;

import com.valnetia.sdk.callback.RoamLocationCallback;
import com.valnetia.sdk.models.RoamError;

/**
 * Second and last attempt for TripLocationCallback. There is no further retry, so its error passes
 * straight to the caller.
 */
class TripFallbackCallback implements RoamLocationCallback {
    final TripLocationCallback outer;

    TripFallbackCallback(TripLocationCallback tripLocationCallback) {
        outer = tripLocationCallback;
    }

    @Override
    public void location(Location location) {

        outer.facade.tripManager.handleTripEventWithCallback(outer.action, outer.tripId, outer.tag, location, outer.callback);
    }

    @Override
    public void onFailure(RoamError error) {
        outer.callback.onFailure(error);
    }
}
