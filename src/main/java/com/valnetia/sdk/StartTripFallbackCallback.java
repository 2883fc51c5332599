/*
 * Second and last location attempt for a start-type trip action. When a high-accuracy fix arrives,
 * it sends the action, trip id, description and caller callback stored in the first attempt to the
 * API's trip-event handler.
 */
package com.valnetia.sdk;

import android.location.Location;

import com.valnetia.sdk.callback.RoamLocationCallback;
import com.valnetia.sdk.models.RoamError;

class StartTripFallbackCallback implements RoamLocationCallback {
    final StartTripLocationCallback firstAttempt;

    StartTripFallbackCallback(StartTripLocationCallback startTripCallback) {
        firstAttempt = startTripCallback;
    }

    @Override
    public void location(Location location) {

        firstAttempt.facade.api.handleTripEvent(firstAttempt.action, firstAttempt.tripId, firstAttempt.description, location, firstAttempt.callback);
    }

    @Override
    public void onFailure(RoamError error) {
        // There is no further retry. A failure here ends the chain, and this error is the one the
        // caller sees.
        firstAttempt.callback.onFailure(error);
    }
}
