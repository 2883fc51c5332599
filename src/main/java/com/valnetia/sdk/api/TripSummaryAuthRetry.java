/*
 * Repeats a trip-summary request for the stored trip id once the token refresh started on a 401
 * completes, or passes the refresh error to the caller.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.callback.RoamActionCallback;
import com.valnetia.sdk.models.RoamError;

class TripSummaryAuthRetry implements RoamActionCallback {

    final TripSummaryResponseHandler handler;

    TripSummaryAuthRetry(TripSummaryResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFinish() {
        handler.api.getTripSummary(handler.tripId, handler.callback);
    }

    @Override
    public void onFailure(RoamError error) {
        handler.callback.onFailure(error);
    }
}
