/*
 * Passes a single string to onSuccess, or a RoamError to onFailure.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.RoamError;

public interface RoamStringCallback {
	void onSuccess(String userId);
	void onFailure(RoamError error);
}
