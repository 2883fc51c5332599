/*
 * Checks the rules Roam keeps for trips: which actions each trip state allows; the checks on
 * distance, user, credentials and location permission; how paused time counts in a summary; when a
 * trip may be synced; how trip-status subscriptions are refused; and that the local store copes
 * with an older schema and with concurrent use. Failures are compared by error code through
 * assertCode, with the expected error's message as the assertion text.
 */
package com.valnetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.sqlite.SQLiteDatabase;

import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.models.tripsummary.RoamTripSummary;
import com.valnetia.sdk.offline.OfflineTripDbHelper;
import com.valnetia.sdk.offline.TripEventCache;
import com.valnetia.sdk.settings.TrackingSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TripRulesTest extends TripTestBase {

    private static void assertCode(RoamError expected, Reply reply) {
        // Only codes are compared; the message just labels a failure.
        assertEquals(expected.getMessage(), expected.getCode(), reply.code());
    }

    /** A time this many seconds ago, in the SDK's timestamp format. */
    private static String secondsAgo(long seconds) {
        // The literal Z and the UTC zone must go together for the text to be a true UTC time;
        // Locale.US keeps the digits ASCII. For example, secondsAgo(600) gives the time ten
        // minutes before now.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    @Test
    public void localTripActionsFollowTheTripState() {
        signIn();
        String id = localTrip();
        // A created trip that was never started refuses both pause and stop.
        assertCode(RoamErrors.tripNotStarted(), run(r -> Roam.pauseTrip(id, r)));
        assertCode(RoamErrors.tripNotStarted(), run(r -> Roam.stopTrip(id, null, false, r)));
        run(r -> Roam.startTrip(id, null, r));
        assertCode(RoamErrors.tripAlreadyStarted(), run(r -> Roam.startTrip(id, null, r)));
        // The long startTrip overload applies the same state check as the short one.
        assertCode(RoamErrors.tripAlreadyStarted(), run(r -> Roam.startTrip(id, null, null, true, null, null, r)));
        // A running trip counts as resumed, so resuming it is refused.
        assertCode(RoamErrors.tripAlreadyResumed(), run(r -> Roam.resumeTrip(id, r)));
        run(r -> Roam.pauseTrip(id, r));
        assertCode(RoamErrors.tripAlreadyPaused(), run(r -> Roam.pauseTrip(id, r)));
        // A paused trip may be stopped.
        assertEquals("Success", run(r -> Roam.stopTrip(id, r)).value);
        // Once ended, both resume and force stop are refused.
        assertCode(RoamErrors.tripAlreadyEnded(), run(r -> Roam.resumeTrip(id, r)));
        assertCode(RoamErrors.tripAlreadyEnded(), run(r -> Roam.forceStopTrip(id, r)));
    }

    @Test
    public void tripActionsNeedADistanceAUserAndLocationPermission() {
        initialize();
        // No user is signed in yet, so the distance error is reported before the missing user:
        // zero and negative distances are both refused.
        assertCode(RoamErrors.invalidDistance(), run(r -> Roam.startTrip("trip", null, 0, r)));
        assertCode(RoamErrors.invalidDistance(), run(r -> Roam.stopTrip("trip", -1, r)));
        assertCode(RoamErrors.userIdMissing(), run(r -> Roam.startTrip("trip", null, r)));
        assertCode(RoamErrors.userIdMissing(), run(r -> Roam.createTrip(null, null, true, null, r)));
        signIn();
        TrackingSettings.getInstance(app).setOauth("expired-token");
        TrackingSettings.getInstance(app).setPublishKey("pk_revoked");
        // Stale credentials must yield some error; the test does not pin which code.
        assertTrue(run(r -> Roam.startTrip(null, null, null, false, "first", null, r)).error != null);
        // Only background location is denied; the fine and coarse permissions are still granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // "trip" names no stored trip, so the permission check is made before any lookup.
        assertCode(RoamErrors.locationPermissionDenied(), run(r -> Roam.pauseTrip("trip", r)));
        assertCode(RoamErrors.locationPermissionDenied(), run(r -> Roam.stopTrip("trip", null, true, r)));
    }

    @Test
    public void runningTripSummaryLeavesOutPausedTime() throws Exception {
        signIn();
        String id = localTrip();
        run(r -> Roam.startTrip(id, null, r));
        // Started ten minutes ago, paused for three of them.
        OfflineTripDbHelper.getInstance(app).updateTripStatus(id, RoamTrackingMode.TripAction.START, secondsAgo(600));
        String user = TrackingSettings.getInstance(app).getUserId();
        TripEventCache.getInstance(app).insertEvent(user, id, null, "paused", secondsAgo(500));
        TripEventCache.getInstance(app).insertEvent(user, id, null, "resumed", secondsAgo(320));

        RoamTripSummary summary = (RoamTripSummary) run(r -> Roam.getTripSummary(id, r)).value;

        assertEquals(420, summary.getDuration(), 1);
    }

    @Test
    public void syncTripSendsOnlyAnEndedUnsyncedLocalTrip() {
        signIn();
        // The checks run in order: an unknown id is not-found, and a stored trip that is not ended
        // is not-ended.
        assertCode(RoamErrors.tripNotFound(), run(r -> Roam.syncTrip("no-such-trip", r)));
        String id = localTrip();
        assertCode(RoamErrors.tripNotEnded(), run(r -> Roam.syncTrip(id, r)));
        run(r -> Roam.startTrip(id, null, r));
        run(r -> Roam.stopTrip(id, r));

        // Without a network the trip is only marked for syncing, and is then no longer unsynced.
        setOnline(false);
        // Without a network the trip is only marked, and its ended event stays stored.
        assertEquals("sync_initiated", run(r -> Roam.syncTrip(id, r)).value);
        Reply again = run(r -> Roam.syncTrip(id, r));

        // A second sync is refused with a status error whose message ends with the trip's current
        // sync status.
        assertCode(RoamErrors.syncStatusError("sync_initiated"), again);
        assertTrue(again.error.getMessage().endsWith("sync_initiated"));
        assertTrue(eventTypes(id).contains("roam:trip:ended"));
    }

    @Test
    public void tripStatusSubscriptionTakesOneStoredTripAtATime() {
        signIn();
        String id = localTrip();
        // Each misuse is logged once under a tag equal to its error code: an unknown id, a second
        // subscribe to the same trip, and an unsubscribe with nothing subscribed.
        Roam.subscribeTripStatus("no-such-trip");
        Roam.subscribeTripStatus(id);
        Roam.subscribeTripStatus(id);
        Roam.unSubscribeTripStatus(id);
        Roam.unSubscribeTripStatus(id);

        for (RoamError error : new RoamError[]{RoamErrors.tripNotSaved(), RoamErrors.tripAlreadySubscribed(),
                RoamErrors.noSubscribedTrip()}) {
            assertEquals(error.getMessage(), 1, ShadowLog.getLogsForTag(error.getCode()).size());
        }
    }

    @Test
    public void aSyncRefusedForAnExpiredTokenResendsEachTripOnce() {
        signIn();
        String first = localTrip();
        run(r -> Roam.startTrip(first, null, r));
        run(r -> Roam.stopTrip(first, r));
        setOnline(false);
        // Offline, the first trip is only marked for syncing, so it is still pending when the
        // second is synced.
        run(r -> Roam.syncTrip(first, r));
        setOnline(true);
        String second = localTrip();
        run(r -> Roam.startTrip(second, null, r));
        run(r -> Roam.stopTrip(second, r));
        // The stored token is replaced so the service refuses the first sync attempt.
        TrackingSettings.getInstance(app).setOauth("expired-token");
        int before = service.requests().size();

        assertEquals("Trip synced successfully", run(r -> Roam.syncTrip(second, r)).value);

        long syncs = service.requests().subList(before, service.requests().size()).stream()
                .filter(request -> request.startsWith("POST /v3/trips/v2/sync/")).count();
        // Four sync requests: two trips, each sent once and sent again after the refusal.
        assertEquals(4, syncs);
        // The updating flag must be cleared once the resend is done.
        assertFalse(TrackingSettings.getInstance(app).isTripUpdating());
    }

    @Test
    public void aStoreFromVersion2KeepsRecordingRoutePoints() {
        // The store file is written at schema version 2 before the SDK opens it, so opening it
        // runs the SDK's upgrade from that version.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("offlineTrip"), null);
        old.execSQL("CREATE TABLE local_trip (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id TEXT NOT NULL, "
                + "user_id TEXT NOT NULL, is_started TEXT NOT NULL, is_ended TEXT NOT NULL, is_deleted TEXT NOT NULL, "
                + "is_paused TEXT NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL, "
                + "distance_covered TEXT NOT NULL, duration TEXT NOT NULL, location_id TEXT, trip_started_at TEXT, "
                + "trip_ended_at TEXT, trip_status TEXT, sync TEXT)");
        old.execSQL("CREATE TABLE route_location (_id INTEGER PRIMARY KEY AUTOINCREMENT, activity TEXT NOT NULL, "
                + "altitude TEXT NOT NULL, location_id TEXT NOT NULL, trip_id TEXT NOT NULL, recorded_at TEXT NOT NULL, "
                + "lat TEXT NOT NULL, lng TEXT NOT NULL)");
        old.setVersion(2);
        old.close();
        signIn();
        String id = localTrip();

        run(r -> Roam.startTrip(id, null, r));

        // One route point after the start shows the upgraded store still takes route points.
        assertEquals(1, ((RoamTripSummary) run(r -> Roam.getTripSummary(id, r)).value).getRoute().size());
    }

    @Test
    public void eventsCachedWhileAnotherThreadReadsThemAreAllKept() throws Exception {
        TripEventCache cache = TripEventCache.getInstance(app);
        Thread reader = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                cache.getEventsForTrip("trip");
            }
        });
        // The reader starts before the inserts so that reads and writes overlap.
        reader.start();
        for (int i = 0; i < 200; i++) {
            cache.insertEvent("user", "trip", null, "location", secondsAgo(0));
        }
        // The count is taken only after the reader has finished.
        reader.join();

        // All 200 inserts must be kept despite the concurrent reads.
        assertEquals(200, cache.getEventsForTrip("trip").size());
    }
}
