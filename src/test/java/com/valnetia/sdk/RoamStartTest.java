/*
 * Checks that after Roam.initialize with only the key, deleting an id that names no trip reports
 * the trip-not-found code. The code is read right after deleteTrip returns, so the failure must
 * arrive synchronously.
 */
package com.valnetia.sdk;

import static org.junit.Assert.assertEquals;

import com.valnetia.sdk.callback.RoamDeleteTripCallback;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;

import org.junit.Test;

public class RoamStartTest extends SdkTestBase {

    @Test
    public void initializedSdkReportsAnUnknownTripAsNotFound() {
        Roam.initialize(app, KEY);
        // A one-element array lets the anonymous callback store the error where the test can read
        // it.
        final RoamError[] failure = new RoamError[1];

        Roam.deleteTrip("no-such-trip", new RoamDeleteTripCallback() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onFailure(RoamError error) {
                failure[0] = error;
            }
        });

        // If onFailure was never called, failure[0] is null and this throws instead of failing the
        // assertion.
        assertEquals(RoamErrors.tripNotFound().getCode(), failure[0].getCode());
    }
}
