/*
 * Maps the typed reply to a trip-detail request onto a RoamTripDetailCallback. A 200 or 201 yields
 * the first trip of the data list and a 400 the server's parsed error. A 401 leads to a token
 * refresh that reruns the request through TripDetailAuthRetry, and anything else yields a network
 * error.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.callback.RoamTripDetailCallback;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.models.gettrip.GetTrip;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TripDetailResponseHandler implements Callback<GetTrip> {

    final RoamApi api;
    final RoamTripDetailCallback callback;
    final String tripId;

    TripDetailResponseHandler(RoamApi api, RoamTripDetailCallback callback, String tripId) {
        this.api = api;
        this.callback = callback;
        this.tripId = tripId;
    }

    @Override
    public void onFailure(Call<GetTrip> call, Throwable t) {
        callback.onFailure(RoamErrors.networkError());
    }

    @Override
    public void onResponse(Call<GetTrip> call, Response<GetTrip> response) {
        try {
            switch (response.code()) {
                case 200:
                case 201:
                    // An empty data list or a missing body throws here and is caught as
                    // unknownError, not as a network error.
                    callback.onSuccess(response.body().getData().get(0));
                    break;
                case 400:
                    callback.onFailure(ResponseParser.parseError(response.errorBody().string()));
                    break;
                case 401:
                    api.refreshToken(new TripDetailAuthRetry(this));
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
