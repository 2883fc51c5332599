/*
 * Callback pair through which SingleLocationFetcher hands back either a found location or a
 * RoamError.
 */
package com.valnetia.sdk.location;

import android.location.Location;

import com.valnetia.sdk.models.RoamError;

public interface LocationResultListener {
    public void onLocationFound(Location location);
    public void onLocationError(RoamError error);
}
