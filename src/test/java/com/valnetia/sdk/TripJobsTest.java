package com.valnetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import com.valnetia.sdk.models.ActiveTrips;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.models.RoamTrip;
import com.valnetia.sdk.models.RoamTripStatus;
import com.valnetia.sdk.models.createtrip.RoamCreateTrip;
import com.valnetia.sdk.models.gettrip.RoamTripDetail;
import com.valnetia.sdk.models.tripsummary.RoamTripSummary;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TripJobsTest extends TripTestBase {

    /** The requests that reached the service naming this trip, in order. */
    private static List<String> requestsFor(String tripId) {
        // Matching is by substring, so a request counts whether the id appears in its path or in
        // its body; order follows the service's log.
        List<String> found = new ArrayList<>();
        for (String request : service.requests()) {
            if (request.contains(tripId)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The ids of the trips that Roam.activeTrips hands the app. */
    private static List<String> activeTripIds(boolean offline) {
        List<String> ids = new ArrayList<>();
        // The flag picks the store that is listed: the test below shows true gives local trips
        // only and false gives service trips only.
        for (ActiveTrips trip : ((RoamTrip) run(r -> Roam.activeTrips(offline, r)).value).getTrips()) {
            ids.add(trip.getTripId());
        }
        return ids;
    }

    @Test
    public void createTripOfflineKeepsALocalTripWithItsCreatedEvent() {
        signIn();
        // The third argument true makes a local trip, with no request to the service.
        Reply created = run(r -> Roam.createTrip(null, null, true, null, r));

        String id = ((RoamCreateTrip) created.value).getId();
        // A freshly created local trip holds exactly one event.
        assertEquals(Arrays.asList("roam:trip:created"), eventTypes(id));
        assertEquals("created", ((RoamTripStatus) run(r -> Roam.getTripStatus(id, r)).value).getTrip_status());
        assertTrue(requestsFor(id).isEmpty());
    }

    @Test
    public void createTripOnlineCreatesItOnTheService() {
        signIn();
        // With false the trip is created on the service, so getTripDetails can fetch it by the
        // returned id.
        Reply created = run(r -> Roam.createTrip(null, null, false, null, r));

        String id = ((RoamCreateTrip) created.value).getId();
        Reply detail = run(r -> Roam.getTripDetails(id, r));
        assertEquals(id, ((RoamTripDetail) detail.value).getId());
        // Created but not started, so the service reports it as not started.
        assertFalse(((RoamTripDetail) detail.value).getIs_started());
    }

    @Test
    public void localTripActionsWriteStatusEventsAndRoutePoints() {
        signIn();
        String id = localTrip();
        // Each fix comes just before an action, so the action records that position; four actions
        // give the four route points checked below.
        Location start = fixAt(52.52);
        assertEquals("Success", run(r -> Roam.startTrip(id, "first", 100, r)).value);
        Location pause = fixAt(52.53);
        assertEquals("Success", run(r -> Roam.pauseTrip(id, 100, r)).value);
        Location resume = fixAt(52.54);
        assertEquals("Success", run(r -> Roam.resumeTrip(id, 100, r)).value);
        Location stop = fixAt(52.55);
        assertEquals("Success", run(r -> Roam.stopTrip(id, 100, r)).value);

        assertEquals(Arrays.asList("roam:trip:created", "roam:trip:started", "roam:trip:paused",
                "roam:trip:resumed", "roam:trip:ended"), eventTypes(id));
        RoamTripStatus status = (RoamTripStatus) run(r -> Roam.getTripStatus(id, r)).value;
        assertEquals("completed", status.getTrip_status());
        // The last fix, at 52.55, is the one taken before stopping, so it becomes the trip's
        // latitude.
        assertEquals(52.55, status.getLatitude(), 1e-9);
        // The stretch from the pause to the resume is not travelled.
        assertEquals(start.distanceTo(pause) + resume.distanceTo(stop), status.getDistance_covered(), 0.5);
        assertEquals(4, ((RoamTripSummary) run(r -> Roam.getTripSummary(id, r)).value).getRoute().size());
        assertTrue(requestsFor(id).isEmpty());
    }

    @Test
    public void actionsOnAServiceTripAreSentToTheService() {
        signIn();
        String id = ((RoamCreateTrip) run(r -> Roam.createTrip(null, null, false, null, r)).value).getId();

        assertEquals("Success", run(r -> Roam.startTrip(id, "first", r)).value);
        assertEquals("Success", run(r -> Roam.pauseTrip(id, r)).value);
        assertEquals("Success", run(r -> Roam.resumeTrip(id, r)).value);
        assertEquals("Success", run(r -> Roam.stopTrip(id, r)).value);

        // Exactly one request per action, in the order the actions were made.
        List<String> sent = requestsFor(id);
        assertEquals(4, sent.size());
        String[] flags = {"\"start\":true", "\"trip_pause\":true", "\"trip_resume\":true", "\"end\":true"};
        for (int i = 0; i < flags.length; i++) {
            // The space after "/v3/trips/" means the path ends there, so only requests to that
            // exact path match; each one must carry its action's flag in the body.
            assertTrue(sent.get(i), sent.get(i).startsWith("POST /v3/trips/ ") && sent.get(i).contains(flags[i]));
        }
        assertTrue(((RoamTripDetail) run(r -> Roam.getTripDetails(id, r)).value).getIs_ended());
    }

    @Test
    public void startTripWithoutIdCreatesTheTripOnTheServiceAndStartsIt() {
        signIn();
        // With no id and offline false, the trip is created on the service and then started; the
        // created trip comes back in Reply.created.
        Reply started = run(r -> Roam.startTrip(null, null, null, false, "first", null, r));

        assertEquals("Success", started.value);
        String id = started.created.getId();
        assertTrue(((RoamTripDetail) run(r -> Roam.getTripDetails(id, r)).value).getIs_started());
        // The overload with a tracking mode stops the service trip as well.
        assertEquals("Success", run(r -> Roam.stopTrip(id, RoamTrackingMode.BALANCED, false, r)).value);
        assertTrue(((RoamTripDetail) run(r -> Roam.getTripDetails(id, r)).value).getIs_ended());
    }

    @Test
    public void forceStopTripEndsALocalTrip() {
        signIn();
        String first = localTrip();
        String second = localTrip();
        run(r -> Roam.startTrip(first, null, r));
        run(r -> Roam.startTrip(second, null, r));

        assertEquals("Success", run(r -> Roam.forceStopTrip(first, r)).value);
        // Both forceStopTrip overloads, with and without a distance, end a started local trip.
        assertEquals("Success", run(r -> Roam.forceStopTrip(second, 50, r)).value);

        for (String id : new String[]{first, second}) {
            assertEquals("completed", ((RoamTripStatus) run(r -> Roam.getTripStatus(id, r)).value).getTrip_status());
        }
    }

    @Test
    public void deleteTripRemovesTheLocalTripAndItsEvents() {
        signIn();
        String id = localTrip();

        assertEquals("Success", run(r -> Roam.deleteTrip(id, r)).value);

        assertTrue(eventTypes(id).isEmpty());
        // The second delete fails with not-found, which shows the trip row itself was removed
        // along with its events.
        assertEquals(RoamErrors.tripNotFound().getCode(), run(r -> Roam.deleteTrip(id, r)).code());
    }

    @Test
    public void activeTripsListsTheLocalTripsOrTheServiceTrips() {
        signIn();
        String local = localTrip();
        String online = ((RoamCreateTrip) run(r -> Roam.createTrip(null, null, false, null, r)).value).getId();

        List<String> offlineList = activeTripIds(true);
        List<String> onlineList = activeTripIds(false);

        // The two lists do not overlap: each holds only the trips of its own kind.
        assertTrue(offlineList.contains(local) && !offlineList.contains(online));
        assertTrue(onlineList.contains(online) && !onlineList.contains(local));
    }

    @Test
    public void tripSummaryComesFromTheLocalStoreOrTheService() {
        signIn();
        String local = localTrip();
        run(r -> Roam.startTrip(local, null, r));
        String online = ((RoamCreateTrip) run(r -> Roam.createTrip(null, null, false, null, r)).value).getId();

        RoamTripSummary localSummary = (RoamTripSummary) run(r -> Roam.getTripSummary(local, r)).value;
        RoamTripSummary onlineSummary = (RoamTripSummary) run(r -> Roam.getTripSummary(online, r)).value;

        assertEquals("ongoing", localSummary.getTrip_status());
        // Starting the local trip records one route point.
        assertEquals(1, localSummary.getRoute().size());
        assertEquals("created", onlineSummary.getTrip_status());
        assertNotNull(onlineSummary.getProject_id());
        // The local summary is built on the device, so no summary request names the local id.
        assertFalse(requestsFor(local).toString().contains("summary"));
    }

    @Test
    public void syncTripSendsAnEndedLocalTripAndDropsItLocally() {
        signIn();
        String id = localTrip();
        Location start = fixAt(52.52);
        run(r -> Roam.startTrip(id, null, r));
        Location end = fixAt(52.53);
        run(r -> Roam.stopTrip(id, r));
        // An ended local trip is unsynced until syncTrip sends it.
        assertEquals(false, run(r -> Roam.isTripSynced(id, r)).value);

        assertEquals("Trip synced successfully", run(r -> Roam.syncTrip(id, r)).value);

        assertEquals(true, run(r -> Roam.isTripSynced(id, r)).value);
        // Once synced, its local events are gone, yet the summary below still returns both route
        // points and the distance between them.
        assertTrue(eventTypes(id).isEmpty());
        RoamTripSummary synced = (RoamTripSummary) run(r -> Roam.getTripSummary(id, r)).value;
        assertEquals(2, synced.getRoute().size());
        assertEquals(start.distanceTo(end), synced.getDistance_covered(), 0.5);
    }

    @Test
    public void subscribedTripStatusIsBroadcastUntilUnsubscribed() {
        signIn();
        String id = localTrip();
        run(r -> Roam.startTrip(id, null, r));

        Roam.subscribeTripStatus(id);
        run(r -> Roam.pauseTrip(id, r));
        Roam.unSubscribeTripStatus(id);
        run(r -> Roam.resumeTrip(id, r));

        int statuses = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only intents carrying the trip-status extra are counted; other broadcasts are
            // ignored.
            statuses += intent.hasExtra("com.valnetia.android.USER.TRIPS") ? 1 : 0;
        }
        // The one broadcast comes from the pause made while subscribed. The start before
        // subscribing and the resume after unsubscribing add none.
        assertEquals(1, statuses);
    }
}
