/*
 * Turns the typed reply to a create-trip request into calls on a RoamCreateTripCallback. Status
 * 200 or 201 hands over the first trip in the body's data list, 400 the server's parsed error, and
 * any other status or a transport failure a network error. A 401 asks RoamApi to refresh the token
 * with a CreateTripAuthRetry, which reads this handler's api, origin, destination, metadata and
 * callback fields to resend the same request.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.callback.RoamCreateTripCallback;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.models.createtrip.CreateTrip;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CreateTripResponseHandler implements Callback<CreateTrip> {

    final RoamApi api;
    final RoamCreateTripCallback callback;
    final List<Double[]> origin;
    final List<Double[]> destination;
    final JSONObject metadata;

    CreateTripResponseHandler(RoamApi api, RoamCreateTripCallback callback, List<Double[]> origin,
                              List<Double[]> destination, JSONObject metadata) {
        this.api = api;
        this.callback = callback;
        this.origin = origin;
        this.destination = destination;
        this.metadata = metadata;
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
                    // An empty data list or a null body throws here, and the catch below reports
                    // it as unknownError.
                    callback.onSuccess(response.body().getData().get(0));
                    break;
                case 400:
                    callback.onFailure(ResponseParser.parseError(response.errorBody().string()));
                    break;
                case 401:
                    api.refreshToken(new CreateTripAuthRetry(this));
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
