/*
 * Has four outcomes: an ApiResponse through onSuccess, onComplete with no data, and a RoamError
 * through either onError or onFailure.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.ApiResponse;
import com.valnetia.sdk.models.RoamError;

public interface RoamTripEventCallback {
    void onSuccess(ApiResponse apiResponse);
    void onComplete();
    void onError(RoamError roamError);
    void onFailure(RoamError roamError);

}
