/*
 * Delivers a RoamCreateTrip object on success, or a RoamError when the call fails.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.createtrip.RoamCreateTrip;

public interface RoamCreateTripCallback {
	void onSuccess(RoamCreateTrip roamCreateTrip);
	void onFailure(RoamError error);
}
