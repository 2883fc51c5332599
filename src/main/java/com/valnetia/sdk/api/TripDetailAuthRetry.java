/*
 * After a token refresh caused by a 401 on a trip-detail request, fetches the same trip again
 * through RoamApi.getTripDetail, or forwards the refresh error to the caller.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.callback.RoamActionCallback;
import com.valnetia.sdk.models.RoamError;

class TripDetailAuthRetry implements RoamActionCallback {

    final TripDetailResponseHandler handler;

    TripDetailAuthRetry(TripDetailResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFinish() {
        handler.api.getTripDetail(handler.tripId, handler.callback);
    }

    @Override
    public void onFailure(RoamError error) {
        handler.callback.onFailure(error);
    }
}
