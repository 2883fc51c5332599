/*
 * Passes a boolean answer on success, or a RoamError on failure.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.RoamError;

public interface RoamIsSyncTripCallback {
	void onSuccess(boolean value);
	void onFailure(RoamError error);
}
