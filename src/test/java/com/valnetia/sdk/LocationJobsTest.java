/*
 * Robolectric tests of the location jobs the public Roam API starts: tracking, per-mode request
 * parameters, the token and permission guards, app-state rules and one-off current-location
 * requests. A call that asks for RoamLocationService is followed by startedService(), which
 * asserts the request and runs the service. Fixes are fed through simulate(), which idles the main
 * looper so broadcasts reach the AppReceiver before the assertions. Fixes collects what a
 * callback-style request delivers. logged() checks the Android log for an error's code.
 */
package com.valnetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.valnetia.sdk.callback.RoamLocationCallback;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class LocationJobsTest extends LocationTestBase {

    /** Collects what a current-location request hands to its callback. */
    static class Fixes implements RoamLocationCallback {
        /**
         * Kept in arrival order, so a test can check both how many fixes arrived and which one
         * came first.
         */
        final List<Location> locations = new ArrayList<>();
        /**
         * Errors from every request sharing this callback are appended in order, and the guard
         * test relies on that order.
         */
        final List<RoamError> errors = new ArrayList<>();

        @Override
        public void location(Location location) {
            locations.add(location);
        }

        @Override
        public void onFailure(RoamError error) {
            errors.add(error);
        }
    }

    /**
     * Treats any log entry tagged with the error's code as that error having been reported. The
     * number of entries is ignored.
     */
    private static boolean logged(RoamError error) {
        return !ShadowLog.getLogsForTag(error.getCode()).isEmpty();
    }

    @Test
    public void trackingDeliversEachFixToTheAppUntilStopped() {
        initialize();
        Roam.startTracking(RoamTrackingMode.BALANCED);
        // The flag is already true when startTracking returns, before the service has run.
        assertTrue(Roam.isLocationTracking());
        startedService();

        // One fix at 52.52 with 5 m accuracy and speed 0 must reach the receiver once, tagged
        // MOVING, and be saved as the last location.
        simulate(52.52, 5);

        assertEquals(1, receiver.locations.size());
        assertEquals("[MOVING]", receiver.activities().toString());
        assertEquals(52.52, settings().getLastLocation().getLatitude(), 1e-9);
        // Stopping clears the flag and asks the system to stop RoamLocationService.
        Roam.stopTracking();
        assertFalse(Roam.isLocationTracking());
        assertTrue(serviceStopped());
    }

    @Test
    public void eachModeSetsTheDistanceOrIntervalOfTheUpdates() {
        initialize();
        RoamTrackingMode[] presets = {RoamTrackingMode.PASSIVE, RoamTrackingMode.BALANCED, RoamTrackingMode.ACTIVE};
        // Expected minimum update distances, paired by index with the presets: PASSIVE 100 m,
        // BALANCED 50 m, ACTIVE 10 m.
        float[] metres = {100, 50, 10};
        for (int i = 0; i < presets.length; i++) {
            Roam.startTracking(presets[i]);
            startedService();
            // Each restart adds requests, so only the last GPS request belongs to the preset just
            // started.
            List<LocationRequest> requests = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
            assertEquals(metres[i], requests.get(requests.size() - 1).getMinUpdateDistanceMeters(), 0);
        }
        // The custom Builder(30) mode is checked by interval instead: 30 seconds gives 30000 ms.
        Roam.startTracking(new RoamTrackingMode.Builder(30).build());
        startedService();
        List<LocationRequest> requests = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(30000, requests.get(requests.size() - 1).getIntervalMillis());
    }

    @Test
    public void trackingAndCurrentLocationNeedATokenAndLocationPermission() {
        Fixes fixes = new Fixes();
        // Offline, initialize obtains no token, so both calls fail with oauthMissing, and the
        // callback keeps it as its first error.
        setOnline(false);
        Roam.initialize(app, KEY, service.baseUrl(), "localhost");
        Roam.startTracking(RoamTrackingMode.ACTIVE);
        Roam.getCurrentLocation(RoamTrackingMode.DesiredAccuracy.HIGH, 20, fixes);
        assertTrue(logged(RoamErrors.oauthMissing()));
        // A null mode is reported with its own error code.
        Roam.startTracking(null);
        assertTrue(logged(RoamErrors.nullTrackingMode()));

        setOnline(true);
        initialize();
        // With a token but without background permission, both calls fail with
        // locationPermissionDenied, and no service start is requested.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Roam.startTracking(RoamTrackingMode.ACTIVE);
        Roam.getCurrentLocation(RoamTrackingMode.DesiredAccuracy.HIGH, 20, fixes);
        assertTrue(logged(RoamErrors.locationPermissionDenied()));
        assertNull(shadowOf(app).getNextStartedService());
        // fixes is shared by both attempts, so its first error comes from the offline attempt and
        // its second from the denied one.
        assertEquals(RoamErrors.oauthMissing().getCode(), fixes.errors.get(0).getCode());
        assertEquals(RoamErrors.locationPermissionDenied().getCode(), fixes.errors.get(1).getCode());
    }

    @Test
    public void appStateDecidesWhenTrackingRuns() {
        initialize();
        Roam.startTracking(RoamTrackingMode.BALANCED);
        startedService();

        // FOREGROUND stops the running service while no activity is shown. It starts the service
        // again once an activity is set up, and stops it when that activity stops.
        Roam.setTrackingInAppState(RoamTrackingMode.AppState.FOREGROUND);
        assertTrue(serviceStopped());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        startedService();
        activity.stop();
        assertTrue(serviceStopped());

        // BACKGROUND asks for the service again while the app is in the background.
        Roam.setTrackingInAppState(RoamTrackingMode.AppState.BACKGROUND);
        startedService();
    }

    @Test
    public void currentLocationGoesOnceToTheCallback() {
        initialize();
        Fixes fixes = new Fixes();

        // 3 goes as 10: a fix of 8 m is good enough at once
        Roam.getCurrentLocation(RoamTrackingMode.DesiredAccuracy.HIGH, 3, fixes);
        // Only the first fix reaches the callback. The second, at 52.60, must not be delivered, so
        // the request ends after one answer.
        simulate(52.52, 8);
        simulate(52.60, 8);

        assertEquals(1, fixes.locations.size());
        assertEquals(52.52, fixes.locations.get(0).getLatitude(), 1e-9);
        assertTrue(fixes.errors.isEmpty());
    }

    @Test
    public void updatedCurrentLocationIsSentAsAStopWithThePublishMetadata() throws Exception {
        initialize();
        createUser();
        // The metadata is compared by its JSON text against the stored current metadata.
        JSONObject meta = new JSONObject().put("shift", "late");

        Roam.updateCurrentLocation(RoamTrackingMode.DesiredAccuracy.HIGH, 20,
                new RoamPublish.Builder().metadata(meta).build());
        simulate(52.52, 8);

        // A location updated this way is broadcast with activity STOP, even though no tracking was
        // started.
        assertEquals("[STOP]", receiver.activities().toString());
        assertEquals(meta.toString(), settings().getCurrentMetadata());
    }

    @Test
    public void locationsAtAnIntervalReachTheReceiverAsCurrentLocations() {
        initialize();

        // The interval form still reaches the receiver with a coarse network fix of 300 m
        // accuracy.
        Roam.getCurrentLocation(30);
        simulate(fix(LocationManager.NETWORK_PROVIDER, 52.52, 300, 0));

        assertEquals(1, receiver.locations.size());
        // The fix is also carried as a parcelable extra under the current-location key, read back
        // here from the first broadcast.
        assertEquals(52.52, ((Location) receiver.intents.get(0).getParcelableExtra("com.valnetia.current.LOCATION")).getLatitude(), 1e-9);
    }
}
