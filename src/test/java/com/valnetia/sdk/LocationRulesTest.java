/*
 * Robolectric tests of the rules applied to fixes and to system events once tracking runs:
 * stationary updates, the accuracy engine, mock detection, provider and network changes, boot,
 * geofence dwell, single-location fetches and the stop-fence PendingIntent. Each test drives the
 * SDK through static Roam calls and runs any service it asks for with started() or
 * startedService(). Fixes are fed with simulate(), which idles the main looper. The receiver's
 * activities() list records what was broadcast as STOP or MOVING. The shadowed LocationManager's
 * GPS requests show which updates are registered.
 */
package com.valnetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.valnetia.sdk.core.event.BootEventReceiver;
import com.valnetia.sdk.location.LocationResultListener;
import com.valnetia.sdk.location.SingleLocationFetcher;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.offline.DataStore;
import com.valnetia.sdk.service.RoamLocationService;
import com.valnetia.sdk.service.RoamService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationRulesTest extends LocationTestBase {

    @Test
    public void aStillFixInACustomModeStartsStationaryUpdatesAndMovingStopsThem() {
        initialize();
        // Set before tracking starts, so the 30 s stationary interval is in place when the first
        // still fix arrives.
        Roam.updateLocationWhenStationary(30);
        // tracked on the network provider, while stationary updates come from GPS
        Roam.startTracking(new RoamTrackingMode.Builder(20, 60)
                .setDesiredAccuracy(RoamTrackingMode.DesiredAccuracy.MEDIUM).build());
        startedService();

        // A network fix with speed 0 is broadcast as STOP, and a GPS request with a 30000 ms
        // interval is registered for stationary updates.
        simulate(fix(LocationManager.NETWORK_PROVIDER, 52.52, 5, 0));
        assertEquals("[STOP]", receiver.activities().toString());
        List<LocationRequest> stationary = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(30000, stationary.get(0).getIntervalMillis());

        // Speed 10 broadcasts MOVING and removes every GPS request, which ends the stationary
        // updates.
        simulate(fix(LocationManager.NETWORK_PROVIDER, 52.60, 5, 10));
        assertEquals("[STOP, MOVING]", receiver.activities().toString());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void stopTrackingEndsTheStationaryUpdates() {
        initialize();
        Roam.updateLocationWhenStationary(45);
        Roam.startTracking(new RoamTrackingMode.Builder(20, 60)
                .setDesiredAccuracy(RoamTrackingMode.DesiredAccuracy.MEDIUM).build());
        ServiceController<RoamLocationService> service = startedService();
        simulate(fix(LocationManager.NETWORK_PROVIDER, 52.52, 5, 0));
        assertEquals("[STOP]", receiver.activities().toString());

        // After stopTracking and the service's destroy, a GPS fix must broadcast nothing, so the
        // list still holds the single STOP.
        Roam.stopTracking();
        assertTrue(serviceStopped());
        service.destroy();
        simulate(52.53, 5);

        assertFalse(Roam.isLocationTracking());
        assertEquals("[STOP]", receiver.activities().toString());
    }

    @Test
    public void theAccuracyEngineDropsAnInaccurateOrStaleFixOnce() {
        initialize();
        Roam.startTracking(RoamTrackingMode.ACTIVE);
        startedService();

        // With a 20 m threshold the first 30 m fix is dropped, but a second 30 m fix in a row is
        // delivered, so the engine drops a poor fix only once.
        Roam.enableAccuracyEngine(20);
        simulate(52.50, 30);
        assertEquals(0, receiver.locations.size());
        simulate(52.51, 30);
        assertEquals(1, receiver.locations.size());

        // The no-argument form keeps the engine on. The backdated fix is dropped for its age, and
        // the next fresh fix raises the count to 2.
        Roam.enableAccuracyEngine();
        Location stale = fix(LocationManager.GPS_PROVIDER, 52.52, 5, 0);
        // Backdating by 20000 ms makes the fix old while its 5 m accuracy stays good, so only its
        // age can reject it.
        stale.setTime(stale.getTime() - 20000);
        simulate(stale);
        assertEquals(1, receiver.locations.size());
        simulate(52.53, 5);
        assertEquals(2, receiver.locations.size());

        Roam.disableAccuracyEngine();
        // With the engine off, even a 500 m fix is delivered, making 3.
        simulate(52.54, 500);
        assertEquals(3, receiver.locations.size());
    }

    @Test
    public void aMockFixPassesOnlyWhenAllowed() {
        initialize();
        Roam.startTracking(RoamTrackingMode.ACTIVE);
        startedService();
        Location mock = fix(LocationManager.GPS_PROVIDER, 52.52, 5, 0);
        mock.setMock(true);

        // The mock fix is not delivered, and the receiver gets mockLocationDetected as its first
        // error.
        simulate(mock);
        assertEquals(0, receiver.locations.size());
        assertEquals(RoamErrors.mockLocationDetected().getCode(), receiver.errors.get(0).getCode());

        Roam.allowMockLocation(true);
        // Once allowMockLocation is on, the same mock fix, moved to 52.60, is delivered.
        mock.setLatitude(52.60);
        simulate(mock);
        assertEquals(1, receiver.locations.size());
    }

    @Test
    public void turningLocationOffWhileTrackingTellsTheApp() {
        initialize();
        Roam.startTracking(RoamTrackingMode.ACTIVE);
        startedService();

        // Both the master switch and the network provider go off. Idling delivers the change, and
        // the receiver gets locationDisabled as its first error.
        shadowOf(locationManager).setLocationEnabled(false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RoamErrors.locationDisabled().getCode(), receiver.errors.get(0).getCode());
    }

    @Test
    public void withoutOfflineTrackingLosingTheNetworkStopsTracking() {
        initialize();
        Roam.startTracking(RoamTrackingMode.BALANCED);
        startedService();
        // Each of these steps asks for a service start. Every started() or startedService() call
        // consumes the next request in order and fails if it names another service.
        createUser();
        Robolectric.buildActivity(Activity.class).setup();
        started(RoamService.class);
        startedService();
        Roam.offlineLocationTracking(false);
        startedService();

        // Going offline and broadcasting CONNECTIVITY_ACTION makes the SDK stop the location
        // service while offline tracking is off. Turning offline tracking back on asks for it
        // again.
        setOnline(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(serviceStopped());
        Roam.offlineLocationTracking(true);
        startedService();
    }

    @Test
    public void bootResumesTracking() {
        initialize();
        Roam.startTracking(RoamTrackingMode.BALANCED);
        startedService();

        // With tracking on, BOOT_COMPLETED makes the SDK ask for RoamLocationService again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        startedService();
    }

    @Test
    public void gpsTurnedOffQueuesOneOfflineBody() throws Exception {
        initialize();
        createUser();
        // the account shadow's pub/sub, which the realtime side delivers
        settings().setAwsPubSub(true);
        // Publishing with save is set, and an activity brings up RoamService, which is run here
        // before GPS is turned off.
        Roam.publishAndSave(new RoamPublish.Builder().build());
        Robolectric.buildActivity(Activity.class).setup();
        started(RoamService.class);

        // turning GPS off broadcasts the change; a second broadcast finds it already told
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The extra PROVIDERS_CHANGED broadcast repeats the notice. The store must still hold
        // exactly one queued location.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, DataStore.getInstance(app).getLocations().size());
    }

    @Test
    public void aDwellInTheStopFenceRecordsAStopFix() {
        initialize();
        // The broadcast carries the geofencing extras: a DWELL transition, an empty geofence list
        // and the triggering fix.
        Intent dwell = new Intent("dev.roam.sdk.RoamReceiver.GEOFENCE");
        dwell.setPackage(app.getPackageName());
        dwell.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_DWELL);
        dwell.putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<byte[]>());
        dwell.putExtra("com.google.android.location.intent.extra.triggering_location",
                fix(LocationManager.GPS_PROVIDER, 52.52, 5, 4));

        // The dwell is broadcast as STOP, and its triggering fix becomes the last location.
        app.sendBroadcast(dwell);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[STOP]", receiver.activities().toString());
        assertEquals(52.52, settings().getLastLocation().getLatitude(), 1e-9);
    }

    @Test
    public void aSingleUpdateWithNoFixOfItsOwnDeliversNothing() {
        initialize();
        Roam.startTracking(RoamTrackingMode.ACTIVE);
        startedService();
        Roam.enableAccuracyEngine(20);
        // a rejected fix asks for a single update, which a good fix answers
        simulate(52.50, 30);
        simulate(52.51, 5);
        // Idling 3 seconds gives the single update time to end. Two deliveries have been counted
        // by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, receiver.locations.size());

        // Another 30 m fix asks for a new single update, but no fix answers it within 3 seconds,
        // so the count stays at 2.
        simulate(52.52, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(2, receiver.locations.size());
    }

    @Test
    public void aFetcherThatReportedAnErrorCanStartAgain() {
        initialize();
        List<Object> results = new ArrayList<>();
        SingleLocationFetcher fetcher = new SingleLocationFetcher(app, new LocationResultListener() {
            @Override
            public void onLocationFound(Location location) {
                results.add(location.getLatitude());
            }

            @Override
            public void onLocationError(RoamError error) {
                results.add(error.getCode());
            }
        }, 50);
        // locate() before start() reports locationNotFound through the listener. start()
        // afterwards still delivers the 52.52 fix, so the results hold the error code, then the
        // latitude.
        fetcher.locate();

        fetcher.start(RoamTrackingMode.DesiredAccuracy.HIGH);
        simulate(52.52, 5);

        assertEquals(Arrays.asList(RoamErrors.locationNotFound().getCode(), 52.52), results);
    }

    @Test
    public void theStopFenceIntentIsMutableForTheGeofencingService() {
        initialize();
        Roam.startTracking(RoamTrackingMode.ACTIVE);
        // Starting and stopping tracking leaves the stop-fence PendingIntent in place.
        // FLAG_NO_CREATE only looks up that existing intent.
        Roam.stopTracking();

        Intent geofence = new Intent(app, BootEventReceiver.class).setAction("dev.roam.sdk.RoamReceiver.GEOFENCE");
        PendingIntent fence = PendingIntent.getBroadcast(app, 0, geofence, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The geofencing service fills in the intent's extras when it fires, which requires a
        // mutable PendingIntent on recent Android versions.
        assertTrue((shadowOf(fence).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
    }
}
