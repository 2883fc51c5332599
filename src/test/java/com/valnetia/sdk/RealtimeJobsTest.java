/*
 * Robolectric tests of the SDK's realtime side against a RealtimeBroker that the class starts once
 * and shares across tests. They cover users connecting when the app comes to the foreground,
 * following their user and account shadows, publishing locations, and subscribing to locations and
 * events. Before each test, startBroker registers the Received receiver and initializes the SDK.
 * After each test, disconnect waits for the SDK's MQTT client to drop, closes the peer and clears
 * the shadows. awaitConnected waits for the connection, and updateShadow repeats a shadow change
 * until settings reflect it. A peer client logged in with login watches or writes the user's
 * locations topic.
 */
package com.valnetia.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.valnetia.sdk.aws.RoamClient;
import com.valnetia.sdk.callback.RoamCreateTripCallback;
import com.valnetia.sdk.callback.RoamTripCallback;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.models.RoamLocationReceived;
import com.valnetia.sdk.models.createtrip.RoamCreateTrip;
import com.valnetia.sdk.models.events.RoamEvent;
import com.valnetia.sdk.offline.DataStore;
import com.valnetia.sdk.service.RoamLocationService;
import com.valnetia.sdk.service.RoamReceiver;
import com.valnetia.sdk.service.RoamService;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.stubs.RealtimeBroker;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * The realtime jobs against the broker stand-in, which runs for this class on wss://localhost:443
 * and accepts logins made with the app's publish key.
 */
public class RealtimeJobsTest extends SdkTestBase {
    /**
     * Static, so one broker serves every test in the class. startBroker creates it on first use
     * and stopBroker discards it.
     */
    private static RealtimeBroker broker;
    private TrackingSettings settings;
    /**
     * Set only by login, so disconnect closes it only in tests that logged in.
     */
    private MqttClient peer;
    private final Received received = new Received();

    /** The app's receiver: keeps what reaches it. */
    static class Received extends RoamReceiver {
        /**
         * Volatile because the SDK's receiver callbacks write these fields while the test thread
         * polls them in await.
         */
        volatile RoamLocationReceived location;
        volatile RoamEvent event;

        @Override
        public void onLocationReceived(Context context, RoamLocationReceived location) {
            this.location = location;
        }

        @Override
        public void onEventReceived(Context context, RoamEvent event) {
            this.event = event;
        }
    }

    @Before
    public void startBroker() throws Exception {
        if (broker == null) {
            broker = new RealtimeBroker(service, KEY);
            broker.start();
        }
        settings = TrackingSettings.getInstance(app);
        // Registered for the SDK's RECEIVED broadcast before initialize, so nothing sent during
        // the test is missed.
        app.registerReceiver(received, new IntentFilter("com.valnetia.android.RECEIVED"));
        initialize();
    }

    /**
     * The test's client leaves before the next test starts (a lingering one would act on that
     * test's settings), and the shadows it changed are forgotten without being announced.
     */
    @After
    public void disconnect() throws Exception {
        // The client is taken before RoamClient disconnects it, so the await has a handle to
        // watch. A null client counts as already gone.
        MqttAsyncClient client = RealtimeRulesTest.client(app);
        RoamClient.getInstance(app).disconnect();
        await(() -> client == null || !client.isConnected());
        if (peer != null) {
            peer.disconnect();
            peer.close();
        }
        broker.clearShadows();
    }

    @AfterClass
    public static void stopBroker() {
        broker.stop();
        broker = null;
        // Clears the event listener on the shared service, so it does not outlive this class.
        service.setEventListener(null);
    }

    /**
     * The app comes to the foreground: LifecycleTracker starts RoamService (run here as the system
     * would), whose BackgroundWatcher hears the network and connects the realtime client.
     */
    static void comeToForeground(Application app) {
        // Setting up an activity brings the app to the foreground. The assert checks that the
        // service started next is RoamService.
        Robolectric.buildActivity(Activity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RoamService.class.getName(), started.getComponent().getClassName());
        // Only create() is run here. The connectivity broadcast that follows makes the realtime
        // client connect.
        Robolectric.buildService(RoamService.class, started).create();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A new user's flags are off until the shadows fetched on connecting turn them on. */
    private void awaitConnected() {
        comeToForeground(app);
        // All three flags must be on: tracking, pub/sub and the event listener, each set from a
        // fetched shadow.
        await(() -> settings.isAwsTracking() && settings.isAwsPubSub() && settings.isEventListener());
    }

    /** The client listens for updates only after applying the fetched shadow, so the update is repeated until it lands. */
    private static void updateShadow(String thing, String desired, BooleanSupplier applied) {
        // Each poll sends the desired state again, so an update that arrives before the client
        // listens is not lost.
        await(() -> {
            broker.updateShadow(thing, desired);
            return applied.getAsBoolean();
        });
    }

    /** Logs a client in as the given user, with the login the service's authorizer checks. */
    private MqttClient login(String userId) throws Exception {
        long time = System.currentTimeMillis();
        // The password is the SHA-512 of user id, millisecond time and publish key. %0128x writes
        // it as 128 hex digits and keeps leading zeros. The same time goes into the user name.
        byte[] digest = MessageDigest.getInstance("SHA-512").digest((userId + time + KEY).getBytes(StandardCharsets.UTF_8));
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("sdk_" + time + "?x-amz-customauthorizer-name=");
        options.setPassword(String.format("%0128x", new BigInteger(1, digest)).toCharArray());
        // A random suffix keeps the client id unique, since an MQTT broker drops an existing
        // connection when another connects with the same id.
        peer = new MqttClient("wss://localhost:443/mqtt", userId + "_" + UUID.randomUUID(), new MemoryPersistence());
        peer.connect(options);
        return peer;
    }

    private String locationsTopic(String userId) {
        // The topic has the form locations/accountId/projectId/userId, built from the ids in the
        // SDK's settings.
        return "locations/" + settings.getAccountId() + "/" + settings.getProjectId() + "/" + userId;
    }

    private static String next(BlockingQueue<String> messages) {
        // Waits for a message, then poll removes it, so the next call returns the following
        // message.
        await(() -> !messages.isEmpty());
        return messages.poll();
    }

    /** Asks Roam for the current location with publishing and lets the GPS provider answer. */
    private void recordLocation(double latitude) {
        Roam.updateCurrentLocation(RoamTrackingMode.DesiredAccuracy.HIGH, 10, new RoamPublish.Builder().build());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(latitude));
        // Idling the main looper lets the simulated fix reach the pending request before the
        // method returns.
        shadowOf(getMainLooper()).idle();
    }

    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(4.3);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private int queued() {
        try {
            // Wraps the store's checked exception so queued() can be called inside await's lambda.
            return DataStore.getInstance(app).getLocations().size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int logged(RoamError error) {
        // Counts every log line tagged with the error code, so a test can assert an exact number
        // of reports.
        return ShadowLog.getLogsForTag(error.getCode()).size();
    }

    @Test
    public void storedUserConnectsWhenTheAppComesToTheForegroundAndFollowsItsShadows() {
        String userId = createUser();
        awaitConnected();

        // Turning event_listener off in the user's shadow must clear the setting.
        updateShadow("user_" + userId, "{\"event_listener\": false}", () -> !settings.isEventListener());
    }

    @Test
    public void publishedLocationsCarryTheSelectedFieldsAndLeaveTheQueue() throws Exception {
        String userId = createUser();
        awaitConnected();
        BlockingQueue<String> published = new LinkedBlockingQueue<>();
        login(userId).subscribe(locationsTopic(userId), (topic, message) -> published.add(message.toString()));

        // publishAndSave sends the full record with publish_only false, and the queued copy is
        // removed once it is published.
        Roam.publishAndSave(new RoamPublish.Builder().build());
        recordLocation(52.1);
        JSONObject saved = new JSONObject(next(published));
        assertEquals(userId, saved.getString("user_id"));
        assertEquals(52.1, saved.getDouble("latitude"), 0);
        assertFalse(saved.getBoolean("publish_only"));
        await(() -> queued() == 0);

        // publishOnly with altitude() selected sends only the chosen fields: altitude is present,
        // while user_id and speed are absent.
        Roam.publishOnly(new RoamPublish.Builder().altitude().build());
        recordLocation(52.2);
        JSONObject only = new JSONObject(next(published));
        assertTrue(only.has("altitude"));
        assertFalse(only.has("user_id") || only.has("speed"));

        // A location recorded while stopped is never queued, so the next one published is 52.4.
        Roam.stopPublishing();
        recordLocation(52.3);
        Roam.publishOnly(new RoamPublish.Builder().build());
        recordLocation(52.4);
        assertEquals(52.4, new JSONObject(next(published)).getDouble("latitude"), 0);
    }

    @Test
    public void ownIdSwitchesSubscriptionsAndEventsReachTheApp() {
        String userId = createUser();
        awaitConnected();

        // Subscribing to BOTH for the app's own id turns on both the event and the location
        // subscriptions.
        Roam.subscribe(Roam.Subscribe.BOTH, userId);
        assertTrue(settings.shouldSubscribeEvents() && settings.isSubscribeLocation());
        final String[] tripId = new String[1];
        Roam.createTrip(null, null, false, null, new RoamCreateTripCallback() {
            @Override
            public void onSuccess(RoamCreateTrip trip) {
                tripId[0] = trip.getId();
            }

            @Override
            public void onFailure(RoamError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        await(() -> tripId[0] != null);
        // A GPS fix is supplied before the trip starts. The start then yields a roam:trip:started
        // event with the trip id, which reaches the receiver.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(52.5));
        final String[] started = new String[1];
        Roam.startTrip(tripId[0], "delivery", new RoamTripCallback() {
            @Override
            public void onSuccess(String message) {
                started[0] = message;
            }

            @Override
            public void onFailure(RoamError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        // Both the callback message and the realtime event must arrive before the fields are
        // checked.
        await(() -> started[0] != null && received.event != null);
        assertEquals("roam:trip:started", received.event.getEvent_type());
        assertEquals(tripId[0], received.event.getTrip_id());

        Roam.unSubscribe(Roam.Subscribe.BOTH, userId);
        assertFalse(settings.shouldSubscribeEvents() || settings.isSubscribeLocation());
    }

    @Test
    public void anotherUsersLocationsReachTheAppWhileSubscribed() throws Exception {
        String other = createUser();
        createUser();
        awaitConnected();

        Roam.subscribe(Roam.Subscribe.LOCATION, other);
        // The peer logs in as the other user and publishes a location on that user's topic at QoS
        // 0, unretained.
        login(other).publish(locationsTopic(other), ("{\"user_id\": \"" + other + "\", \"latitude\": 52.6}").getBytes(), 0, false);
        await(() -> received.location != null);
        assertEquals(other, received.location.getUser_id());
        assertEquals(52.6, received.location.getLatitude(), 0);

        Roam.unSubscribe(Roam.Subscribe.LOCATION, other);
        // Unsubscribing the only watched user leaves the subscribed-users list empty.
        assertTrue(settings.getSubscribeUsers().isEmpty());
    }

    @Test
    public void subscribingNeedsAUserAListenerAndPubSub() {
        // Before any user exists, subscribing logs userIdMissing exactly once.
        Roam.subscribe(Roam.Subscribe.EVENTS, "someone");
        assertEquals(1, logged(RoamErrors.userIdMissing()));

        String userId = createUser();
        awaitConnected();
        updateShadow("user_" + userId, "{\"location_listener\": false}", () -> !settings.isLocationListener());
        // With location_listener off in the user's shadow, subscribing logs listenerNotEnabled.
        Roam.subscribe(Roam.Subscribe.LOCATION, userId);
        assertEquals(1, logged(RoamErrors.listenerNotEnabled()));
        // Unsubscribing an id that was never subscribed logs invalidParameter.
        Roam.unSubscribe(Roam.Subscribe.LOCATION, "someone");
        assertEquals(1, logged(RoamErrors.invalidParameter()));

        // With pub/sub off in the account shadow, both subscribe and publishOnly are refused.
        // awsPubSubDisabled is logged twice, and both flags stay off.
        updateShadow("account_" + settings.getAccountId(), "{\"pub/sub\": false}", () -> !settings.isAwsPubSub());
        Roam.subscribe(Roam.Subscribe.LOCATION, "someone");
        Roam.publishOnly(new RoamPublish.Builder().build());
        assertEquals(2, logged(RoamErrors.awsPubSubDisabled()));
        assertFalse(settings.isSubscribeLocation() || settings.isLocationPublisher());
    }

    @Test
    public void accountShadowTurningTrackingOffStopsTracking() {
        createUser();
        awaitConnected();
        Roam.startTracking(RoamTrackingMode.ACTIVE);
        assertEquals(RoamLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        updateShadow("account_" + settings.getAccountId(), "{\"location_tracking\": false}", () -> !settings.isAwsTracking());
        Intent[] stopped = new Intent[1];
        // The assignment inside the condition keeps the stop request that await saw, so the
        // assertion after it can read it.
        await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(RoamLocationService.class.getName(), stopped[0].getComponent().getClassName());
        // Once the account shadow has turned tracking off, a new start is refused and
        // awsTrackingDisabled is logged once.
        Roam.startTracking(RoamTrackingMode.ACTIVE);
        assertEquals(1, logged(RoamErrors.awsTrackingDisabled()));
    }
}
