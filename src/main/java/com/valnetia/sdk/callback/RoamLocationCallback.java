/*
 * Passes an Android Location to location(), or a RoamError to onFailure.
 */
package com.valnetia.sdk.callback;

import android.location.Location;

import com.valnetia.sdk.models.RoamError;

public interface RoamLocationCallback {
	void location(Location location);
	void onFailure(RoamError error);
}
