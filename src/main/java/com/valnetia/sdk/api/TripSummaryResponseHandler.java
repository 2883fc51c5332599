/*
 * Delivers the typed reply to a trip-summary request to a RoamTripSummaryCallback. On a 401 it
 * refreshes the token, and a TripSummaryAuthRetry reruns the request with this handler's trip id
 * and callback. A 400 yields the parsed server error, and other statuses or transport failures a
 * network error.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.callback.RoamTripSummaryCallback;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.models.tripsummary.TripSummary;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TripSummaryResponseHandler implements Callback<TripSummary> {

    final RoamApi api;
    final RoamTripSummaryCallback callback;
    final String tripId;

    TripSummaryResponseHandler(RoamApi api, RoamTripSummaryCallback callback, String tripId) {
        this.api = api;
        this.callback = callback;
        this.tripId = tripId;
    }

    @Override
    public void onFailure(Call<TripSummary> call, Throwable t) {
        callback.onFailure(RoamErrors.networkError());
    }

    @Override
    public void onResponse(Call<TripSummary> call, Response<TripSummary> response) {
        try {
            switch (response.code()) {
                case 200:
                case 201:
                    // The whole data object is passed on, not a first list element as in the
                    // trip-detail handler. A null body throws here and becomes unknownError.
                    callback.onSuccess(response.body().getData());
                    break;
                case 400:
                    callback.onFailure(ResponseParser.parseError(response.errorBody().string()));
                    break;
                case 401:
                    api.refreshToken(new TripSummaryAuthRetry(this));
                    break;
                default:
                    callback.onFailure(RoamErrors.networkError());
                    break;
            }
        } catch (Exception e) {
            callback.onFailure(RoamErrors.unknownError());
        }
    }
}
