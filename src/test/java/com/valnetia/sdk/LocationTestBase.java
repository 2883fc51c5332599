package com.valnetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamLocation;
import com.valnetia.sdk.service.RoamLocationService;
import com.valnetia.sdk.service.RoamReceiver;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Location jobs on a device without Play services: the SDK's own LocationManager paths, fed with
 * simulated fixes, and the app's RoamReceiver subclass registered for the SDK's broadcasts.
 */
public abstract class LocationTestBase extends SdkTestBase {
    protected AppReceiver receiver;
    protected LocationManager locationManager;

    /** The app's receiver, as an app subclasses RoamReceiver. */
    static class AppReceiver extends RoamReceiver {
        final List<Intent> intents = new ArrayList<>();
        final List<RoamLocation> locations = new ArrayList<>();
        final List<RoamError> errors = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
            super.onReceive(context, intent);
        }

        @Override
        public void onLocationUpdated(Context context, RoamLocation location) {
            locations.add(location);
        }

        @Override
        public void onError(Context context, RoamError error) {
            errors.add(error);
        }

        /** The activities of the tracked fixes broadcast so far. */
        List<String> activities() {
            List<String> activities = new ArrayList<>();
            for (Intent intent : intents) {
                if (intent.getStringExtra("activity") != null) {
                    activities.add(intent.getStringExtra("activity"));
                }
            }
            return activities;
        }
    }

    @Before
    public void registerReceiver() {
        receiver = new AppReceiver();
        app.registerReceiver(receiver, new IntentFilter("com.valnetia.android.RECEIVED"));
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Runs the service the SDK asked the system to start next, as the system would. */
    protected <T extends Service> ServiceController<T> started(Class<T> type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    protected ServiceController<RoamLocationService> startedService() {
        return started(RoamLocationService.class);
    }

    /** True when the SDK last asked to stop the location service. */
    protected boolean serviceStopped() {
        Intent stopped = shadowOf(app).getNextStoppedService();
        return stopped != null && stopped.getComponent().getClassName().equals(RoamLocationService.class.getName());
    }

    /** A fresh fix from the provider. */
    protected static Location fix(String provider, double latitude, float accuracy, float speed) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(13.40);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The device's location manager reports the fix. */
    protected void simulate(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void simulate(double latitude, float accuracy) {
        simulate(fix(LocationManager.GPS_PROVIDER, latitude, accuracy, 0));
    }
}
