/*
 * Resumes a sync-status check after a token refresh: on success it calls RoamApi.checkTripSynced
 * again with the stored trip id and callback, and otherwise it forwards the refresh error.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.callback.RoamActionCallback;
import com.valnetia.sdk.models.RoamError;

class IsSyncTripAuthRetry implements RoamActionCallback {

    final IsSyncTripResponseHandler handler;

    IsSyncTripAuthRetry(IsSyncTripResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFinish() {
        handler.api.checkTripSynced(handler.tripId, handler.callback);
    }

    @Override
    public void onFailure(RoamError error) {
        handler.callback.onFailure(error);
    }
}
