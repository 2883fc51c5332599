/*
 * Routes the typed reply to a start-trip request to a RoamStartTripCallback. A 200 or 201 reports
 * the first created trip, a 400 the parsed server error, and other statuses or transport failures
 * a network error. A 401 starts a token refresh whose StartTripAuthRetry reads this handler's
 * fields to resend the request.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.callback.RoamStartTripCallback;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.models.createtrip.CreateTrip;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class StartTripResponseHandler implements Callback<CreateTrip> {

    final RoamApi api;
    final RoamStartTripCallback callback;
    final List<Double[]> origin;
    final List<Double[]> destination;

    StartTripResponseHandler(RoamApi api, RoamStartTripCallback callback,
                             List<Double[]> origin, List<Double[]> destination) {
        this.api = api;
        this.callback = callback;
        this.origin = origin;
        this.destination = destination;
    }

    @Override
    public void onFailure(Call<CreateTrip> call, Throwable t) {
        callback.onFailure(RoamErrors.networkError());
    }

    @Override
    public void onResponse(Call<CreateTrip> call, Response<CreateTrip> response) {
        try {
            switch (response.code()) {
                case 200:
                case 201:
                    // Success goes to onCreateTripSuccess. An empty data list or a null body
                    // throws here and is reported as unknownError below.
                    callback.onCreateTripSuccess(response.body().getData().get(0));
                    break;
                case 400:
                    callback.onFailure(ResponseParser.parseError(response.errorBody().string()));
                    break;
                case 401:
                    api.refreshToken(new StartTripAuthRetry(this));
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
