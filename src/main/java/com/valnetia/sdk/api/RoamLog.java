/*
 * Thin wrappers over android.util.Log: info messages go under one fixed tag, while errors use the
 * error's own code as the tag.
 */
package com.valnetia.sdk.api;

import android.util.Log;

import com.valnetia.sdk.models.RoamError;

public final class RoamLog {

    public static void logInfo(String message) {
        Log.i("Roam", message);
    }

    public static void logError(RoamError roamError) {
        Log.e(roamError.getCode(), roamError.getMessage());
    }
}
