/*
 * Retries a create-trip request once the token refresh started by CreateTripResponseHandler on a
 * 401 has finished. It reruns RoamApi.createTrip with the handler's stored arguments, or passes
 * the refresh error to the handler's callback.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.callback.RoamActionCallback;
import com.valnetia.sdk.models.RoamError;

class CreateTripAuthRetry implements RoamActionCallback {

    final CreateTripResponseHandler handler;

    CreateTripAuthRetry(CreateTripResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFinish() {
        handler.api.createTrip(handler.origin, handler.destination,
                handler.metadata, handler.callback);
    }

    @Override
    public void onFailure(RoamError error) {
        handler.callback.onFailure(error);
    }
}
