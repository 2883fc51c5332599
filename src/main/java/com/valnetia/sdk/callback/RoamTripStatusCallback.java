/*
 * Delivers a RoamTripStatus on success, or a RoamError when the call fails.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamTripStatus;

public interface RoamTripStatusCallback {
	void onSuccess(RoamTripStatus tripStatus);
	void onFailure(RoamError error);
}
