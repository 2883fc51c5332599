/*
 * Offers two success paths, a message string or a RoamCreateTrip object, plus a RoamError failure
 * path.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.createtrip.RoamCreateTrip;

public interface RoamStartTripCallback {
	void onSuccess(String message);
	void onCreateTripSuccess(RoamCreateTrip roamCreateTrip);
	void onFailure(RoamError error);
}
