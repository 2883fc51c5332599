package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.ApiResponse;
import com.valnetia.sdk.models.RoamError;

/**
 * Outcome of a user request: the user and its settings as stored, or a RoamError.
 */
public interface RoamCallback {
	void onSuccess(ApiResponse user);
	void onFailure(RoamError error);
}
