/*
 * Resends a start-trip request once the token refresh triggered by a 401 in
 * StartTripResponseHandler succeeds, using that handler's origin, destination and callback. A
 * failed refresh is passed to that callback.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.callback.RoamActionCallback;
import com.valnetia.sdk.models.RoamError;

class StartTripAuthRetry implements RoamActionCallback {

    final StartTripResponseHandler handler;

    StartTripAuthRetry(StartTripResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFinish() {
        handler.api.startTrip(handler.origin, handler.destination, handler.callback);
    }

    @Override
    public void onFailure(RoamError error) {
        handler.callback.onFailure(error);
    }
}
