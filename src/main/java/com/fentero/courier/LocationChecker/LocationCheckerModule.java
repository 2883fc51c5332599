/*
 * Exposes to JavaScript, as "LocationChecker", one check of whether the GPS or network location
 * provider is enabled. If either is on, the promise resolves with a map whose "available" key is
 * true. If both are off, the user sees a toast and is sent to the system location settings screen,
 * and the promise is rejected with code "100".
 */
package com.fentero.courier.LocationChecker;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nonnull;

public class LocationCheckerModule extends ReactContextBaseJavaModule {
    public LocationCheckerModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void checkIsLocationEnabled(Promise promise) {
        LocationManager lm = (LocationManager) this.getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            // Both flags default to false, so a provider whose query throws counts as disabled.
            boolean gpsEnabled = false;
            boolean networkEnabled = false;
            try {
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                Log.d("EXCEPTION", ex.toString());
            }
            try {
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                Log.d("EXCEPTION", ex.toString());
            }

            if (!gpsEnabled && !networkEnabled) {
                try {
                    Toast.makeText(getCurrentActivity(),
                                 "No Location access\nPlease make sure that your device location is on.",
                                 Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // FLAG_ACTIVITY_NEW_TASK lets the settings screen start in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getCurrentActivity().startActivity(intent);
                    promise.reject("100", "Location is Off");
                    return;
                } catch (Exception ex) {
                    Log.d("EXCEPTION", ex.toString());
                }
            } else {
                WritableMap locationStatus = Arguments.createMap();
                locationStatus.putBoolean("available", true);
                promise.resolve(locationStatus);
                return;
            }
        }
        // Also reached when no LocationManager is available, with the same code and message as the
        // both-off case.
        promise.reject("100", "Location is Off");
    }

    @Nonnull
    @Override
    public String getName() {
        return "LocationChecker";
    }
}
