/*
 * Delivers a RoamTrip on success, or a RoamError when the request fails.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamTrip;

public interface RoamActiveTripsCallback {
	void onSuccess(RoamTrip roamTrip);
	void onFailure(RoamError error);
}
