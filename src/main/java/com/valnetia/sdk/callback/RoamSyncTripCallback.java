/*
 * Passes a message string on success, or a RoamError on failure.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.RoamError;

public interface RoamSyncTripCallback {
	void onSuccess(String message);
	void onFailure(RoamError error);
}
