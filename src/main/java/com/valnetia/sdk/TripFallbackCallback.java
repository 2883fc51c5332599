/*
 * Second and last location attempt for a trip update. When a HIGH-accuracy fix arrives, it passes
 * the first attempt's action, trip id, description and RoamTripCallback to the API's
 * callback-based trip-event handler.
 */
package com.valnetia.sdk;

import android.location.Location;

import com.valnetia.sdk.callback.RoamLocationCallback;
import com.valnetia.sdk.models.RoamError;

class TripFallbackCallback implements RoamLocationCallback {
    final TripLocationCallback firstAttempt;

    TripFallbackCallback(TripLocationCallback tripLocationCallback) {
        firstAttempt = tripLocationCallback;
    }

    @Override
    public void location(Location location) {

        firstAttempt.facade.api.handleTripEventWithCallback(firstAttempt.action, firstAttempt.tripId, firstAttempt.description, location, firstAttempt.callback);
    }

    @Override
    public void onFailure(RoamError error) {
        // No further retry is made. This failure ends the chain and reaches the caller unchanged.
        firstAttempt.callback.onFailure(error);
    }
}
