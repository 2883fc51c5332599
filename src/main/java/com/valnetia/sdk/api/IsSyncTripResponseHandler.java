/*
 * Answers whether a trip has been synced, working from the raw reply to a sync-status request. A
 * 200 or 201 body is parsed into the sync status, a 401 refreshes the token and reruns the check
 * through IsSyncTripAuthRetry, and other unexpected statuses report a network error.
 */
package com.valnetia.sdk.api;

import com.valnetia.sdk.callback.RoamIsSyncTripCallback;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class IsSyncTripResponseHandler implements Callback<ResponseBody> {

    final RoamApi api;
    final RoamIsSyncTripCallback callback;
    final String tripId;

    IsSyncTripResponseHandler(RoamApi api, RoamIsSyncTripCallback callback, String tripId) {
        this.api = api;
        this.callback = callback;
        this.tripId = tripId;
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Unlike the other response handlers, this one reports a transport failure as unknownError
        // rather than networkError.
        callback.onFailure(RoamErrors.unknownError());
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
            switch (response.code()) {
                case 200:
                case 201:
                    callback.onSuccess(ResponseParser.parseSyncStatus(response.body().string()));
                    break;
                case 400:
                    // An unknown trip id counts as "not synced" rather than as an error.
                    JSONObject jError = new JSONObject(response.errorBody().string());
                    // The match is on the exact message text. Any other 400 carries its details in
                    // "error", a string that is itself parsed as JSON for ErrorCode and msg.
                    if (jError.getString("msg").equals("Trip id does not exist.")) {
                        callback.onSuccess(false);
                    } else {
                        JSONObject json = new JSONObject(jError.getString("error"));
                        callback.onFailure(new RoamError(json.getString("ErrorCode"),
                                json.getString("msg")));
                    }
                    break;
                case 401:
                    api.refreshToken(new IsSyncTripAuthRetry(this));
                    break;
                default:
                    callback.onFailure(RoamErrors.networkError());
                    break;
            }
        } catch (Exception e) {
            // Any read or parse failure ends here as jsonError, including a missing "msg" or
            // "error" key.
            callback.onFailure(RoamErrors.jsonError());
        }
    }
}
