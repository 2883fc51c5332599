/*
 * Delivers a RoamTripDetail from the gettrip models on success, or a RoamError when the call
 * fails.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.gettrip.RoamTripDetail;

public interface RoamTripDetailCallback {
	void onSuccess(RoamTripDetail tripDetail);
	void onFailure(RoamError error);
}
