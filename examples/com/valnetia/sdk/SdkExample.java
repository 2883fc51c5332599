/*
 * Runs an app against the SDK from end to end. First it starts a local TrackingService and a
 * RealtimeBroker, grants the location permissions, enables GPS and registers a receiver. It then
 * initialises Roam and creates a user. Next it foregrounds an activity and runs the services the
 * SDK asks to start, until tracking turns on. It then subscribes, publishes, feeds GPS fixes and
 * walks one trip through create, start, pause, resume, stop and summary. Replies arrive on the
 * main looper, which waitFor idles on the test thread, and the finally block stops the broker and
 * the service whatever happens.
 */
package com.valnetia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.valnetia.sdk.callback.RoamCallback;
import com.valnetia.sdk.callback.RoamCreateTripCallback;
import com.valnetia.sdk.callback.RoamTripCallback;
import com.valnetia.sdk.callback.RoamTripSummaryCallback;
import com.valnetia.sdk.models.ApiResponse;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamLocation;
import com.valnetia.sdk.models.RoamLocationReceived;
import com.valnetia.sdk.models.createtrip.RoamCreateTrip;
import com.valnetia.sdk.models.events.RoamEvent;
import com.valnetia.sdk.models.tripsummary.RoamTripSummary;
import com.valnetia.sdk.service.RoamReceiver;
import com.valnetia.stubs.RealtimeBroker;
import com.valnetia.stubs.TrackingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * An app using the SDK through Roam and its RoamReceiver subclass, against the service and broker
 * stand-ins. Robolectric is the host: this class also does the host's part, which is to create the
 * application, the activity and the services that the SDK starts, and to let the GPS report its fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * The same key is given to the service, the broker and Roam.initialize.
     */
    private static final String KEY = "pk_example";
    /**
     * Set at the start of run and read later by runStartedService.
     */
    private Application app;

    /** The app's receiver: prints what the SDK hands to it. */
    static class AppReceiver extends RoamReceiver {
        @Override
        public void onLocationUpdated(Context context, RoamLocation location) {
            System.out.println("receiver: location " + location.getLocation().getLatitude() + ","
                    + location.getLocation().getLongitude() + " " + location.getActivity());
        }

        @Override
        public void onLocationReceived(Context context, RoamLocationReceived location) {
            System.out.println("receiver: another user's location");
        }

        @Override
        public void onEventReceived(Context context, RoamEvent event) {
            System.out.println("receiver: event");
        }

        @Override
        public void onError(Context context, RoamError error) {
            System.out.println("receiver: error " + error.getCode() + " " + error.getMessage());
        }
    }

    /** Prints the outcome of one call and remembers that it came. */
    static class Printed implements RoamCallback, RoamCreateTripCallback, RoamTripCallback, RoamTripSummaryCallback {
        /**
         * Label printed in front of each outcome.
         */
        final String call;
        /**
         * Holds whichever payload arrived, or the RoamError on failure, so callers that cast it to
         * a success type get a ClassCastException when the call failed.
         */
        Object value;
        /**
         * Set by the first callback. waitFor idles the main looper on this same thread, so no
         * other thread writes it.
         */
        boolean done;

        Printed(String call) {
            this.call = call;
        }

        /**
         * value is stored before done is set, so a caller that sees done also sees the payload.
         */
        private void print(Object value, String text) {
            this.value = value;
            done = true;
            System.out.println(call + ": " + text);
        }

        /**
         * The overload that runs is chosen by the payload type, which lets one Printed serve all
         * four callback interfaces.
         */
        public void onSuccess(ApiResponse user) { print(user, "user " + user.getUserId()); }
        public void onSuccess(RoamCreateTrip trip) { print(trip, "trip " + trip.getId()); }
        public void onSuccess(String message) { print(message, message); }
        public void onSuccess(RoamTripSummary summary) {
            print(summary, summary.getTrip_status() + ", " + summary.getDistance_covered() + " m, "
                    + summary.getDuration() + " s, " + summary.getRoute().size() + " route points");
        }
        public void onFailure(RoamError error) { print(error, "failed " + error.getCode() + " " + error.getMessage()); }
    }

    /** Lets the main looper run (where replies arrive) until the condition holds, for 10 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once, 10 s from the first call. If the condition never holds, the
        // method returns quietly and the caller carries on.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs what is queued on the main looper and then sleeps 10 ms, so replies
            // from other threads can post their callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Returns even when nothing arrived; done is then false and value is null.
     */
    private Printed call(String name, Consumer<Printed> call) throws InterruptedException {
        Printed printed = new Printed(name);
        call.accept(printed);
        waitFor(() -> printed.done);
        return printed;
    }

    /** The host runs the service that the SDK last asked to start. */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws ClassNotFoundException {
        // Consumes the oldest start intent not yet read. If none is left it is null and the next
        // line throws.
        Intent started = shadowOf(app).getNextStartedService();
        // Loads the service class named by the intent's component; the cast is unchecked.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        // create() runs onCreate, then startCommand delivers the intent with flags 0 and start id
        // 1.
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /** The device's GPS reports a fix. */
    private void gpsFix(LocationManager locationManager, double latitude, double longitude) {
        // A GPS fix with accuracy 5 m, speed 8 m/s and the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setSpeed(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // Idles the main looper so that listeners fed by simulateLocation finish before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The service starts first because the broker is built around it.
        TrackingService service = new TrackingService(KEY);
        service.start();
        RealtimeBroker broker = new RealtimeBroker(service, KEY);
        broker.start();
        // The finally block shuts the broker and the service down even when a step throws.
        try {
            app = RuntimeEnvironment.getApplication();
            // Fine, coarse and background location are all granted up front.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // The receiver gets every intent broadcast with this action.
            app.registerReceiver(new AppReceiver(), new IntentFilter("com.valnetia.android.RECEIVED"));

            Roam.initialize(app, KEY, service.baseUrl(), "localhost");
            // The cast assumes success; a failed createUser leaves a RoamError in value.
            String userId = ((ApiResponse) call("createUser", p -> Roam.createUser("courier-1", null, p)).value).getUserId();

            // The app comes to the foreground: the SDK starts its service, which hears the network
            // and connects the realtime client; the account shadow then allows tracking.
            Robolectric.buildActivity(Activity.class).setup();
            runStartedService();
            // Broadcasts a connectivity change to whatever is listening for it.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // startTracking is called again on every pass until isLocationTracking reports true,
            // or until 10 s have passed.
            waitFor(() -> {
                Roam.startTracking(RoamTrackingMode.ACTIVE);
                return Roam.isLocationTracking();
            });
            System.out.println("tracking: " + Roam.isLocationTracking());
            // Runs the next service start that the SDK asked for, after tracking was switched on.
            runStartedService();
            // Subscribes to location updates for the user just created.
            Roam.subscribe(Roam.Subscribe.LOCATION, userId);
            Roam.publishAndSave(new RoamPublish.Builder().build());
            // The two fixes differ only in latitude, by 0.003°, which is about 334 m north at
            // 111.32 km per degree.
            gpsFix(locationManager, 52.5200, 13.4050);
            gpsFix(locationManager, 52.5230, 13.4050);

            // The same cast rule applies: value must be a RoamCreateTrip.
            String tripId = ((RoamCreateTrip) call("createTrip", p -> Roam.createTrip(null, null, true, null, p)).value).getId();
            call("startTrip", p -> Roam.startTrip(tripId, "deliveries", p));
            // One fix falls between start and pause, and another between resume and stop.
            gpsFix(locationManager, 52.5260, 13.4050);
            call("pauseTrip", p -> Roam.pauseTrip(tripId, p));
            call("resumeTrip", p -> Roam.resumeTrip(tripId, p));
            gpsFix(locationManager, 52.5290, 13.4050);
            call("stopTrip", p -> Roam.stopTrip(tripId, p));
            call("getTripSummary", p -> Roam.getTripSummary(tripId, p));

            Roam.stopTracking();
            System.out.println("tracking: " + Roam.isLocationTracking());
        } finally {
            // Shutdown runs in reverse order of startup: broker first, then service.
            broker.stop();
            service.stop();
        }
    }
}
