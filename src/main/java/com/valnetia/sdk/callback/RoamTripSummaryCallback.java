/*
 * Delivers a RoamTripSummary from the tripsummary models on success, or a RoamError on failure.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.tripsummary.RoamTripSummary;

public interface RoamTripSummaryCallback {
	void onSuccess(RoamTripSummary tripSummary);
	void onFailure(RoamError error);
}
