/*
 * Reports that an action finished with no result, or a RoamError.
 */
package com.valnetia.sdk.callback;

import com.valnetia.sdk.models.RoamError;

public interface RoamActionCallback {
	void onFinish();
	void onFailure(RoamError error);
}
