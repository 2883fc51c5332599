/*
 * Runs each account job through Roam after SdkTestBase setup. Each test checks what the callback
 * received, what TrackingSettings stored and which requests the service recorded. UserReply and
 * LogoutReply collect callback results, and awaitRequest polls the service's request log, whose
 * entries read as method, path, then body. Most tests call initialize and createUser before the
 * job under test.
 */
package com.valnetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.valnetia.sdk.callback.RoamCallback;
import com.valnetia.sdk.callback.RoamLogoutCallback;
import com.valnetia.sdk.models.ApiResponse;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account jobs, each run through Roam against the tracking service stand-in.
 */
public class AccountJobsTest extends SdkTestBase {

    /** Collects what a user request hands back. */
    static class UserReply implements RoamCallback {
        /**
         * Whichever callback fires fills its field; the other stays null.
         */
        ApiResponse user;
        RoamError error;

        @Override
        public void onSuccess(ApiResponse user) {
            this.user = user;
        }

        @Override
        public void onFailure(RoamError error) {
            this.error = error;
        }

        /**
         * Polls until either field is set and returns this, so a call and its result read in one
         * expression.
         */
        UserReply await() {
            SdkTestBase.await(() -> user != null || error != null);
            return this;
        }
    }

    /** Collects the outcome of a logout. */
    static class LogoutReply implements RoamLogoutCallback {
        /**
         * LogoutReply has no await; tests poll its fields directly.
         */
        String message;
        RoamError error;

        @Override
        public void onSuccess(String message) {
            this.message = message;
        }

        @Override
        public void onFailure(RoamError error) {
            this.error = error;
        }
    }

    /** Creates a user through Roam and returns its id. */
    String createUser(String description) throws Exception {
        // Blocks until the user is created, so callers can use the id at once; a failed creation
        // leaves user null and throws a NullPointerException here.
        UserReply reply = new UserReply();
        Roam.createUser(description, new JSONObject().put("shift", "early"), reply);
        return reply.await().user.getUserId();
    }

    /** Waits until the service has received a request that starts with the prefix and holds every part. */
    static void awaitRequest(String prefix, String... parts) {
        // A prefix like POST /v3/user/ with its trailing space matches the user update but not
        // /v3/user/logout/ or /v3/user/token/, since the space must follow the path directly.
        await(() -> service.requests().stream().anyMatch(request ->
                request.startsWith(prefix) && Arrays.stream(parts).allMatch(request::contains)));
    }

    @Test
    public void initializeStoresTheKeyAndAnIssuedToken() {
        Roam.initialize(app, KEY, service.baseUrl(), "localhost");
        // The token is fetched in the background, so the test waits for it before checking.
        await(() -> settings().getOauth() != null);

        assertEquals(KEY, settings().getPublishKey());
        assertEquals(service.baseUrl(), settings().getBaseUrl());
        assertEquals("localhost", settings().getIotEndpoint());
        // isIssuedToken confirms the stored token is one the service handed out, not just any
        // non-null value.
        assertTrue(service.isIssuedToken(settings().getOauth()));
    }

    @Test
    public void anOfflineStartLogsItAndTheNextStartWithTheKeyAloneFetchesTheToken() throws Exception {
        // The first start is offline: the settings are stored, no token is fetched.
        setOnline(false);
        Roam.initialize(app, KEY, service.baseUrl(), "localhost");
        assertEquals(KEY, settings().getPublishKey());
        assertNull(settings().getOauth());
        // Exactly one log line carries the networkUnavailable code as its tag.
        assertEquals(1, ShadowLog.getLogsForTag(RoamErrors.networkUnavailable().getCode()).size());

        // The next start, online, passes the key alone.
        setOnline(true);
        // resetProcess runs between the two starts; after the key-only start no endpoint is
        // stored, while the key and a freshly issued token are.
        resetProcess();
        Roam.initialize(app, KEY);
        await(() -> settings().getOauth() != null);

        assertEquals(KEY, settings().getPublishKey());
        assertNull(settings().getIotEndpoint());
        assertTrue(service.isIssuedToken(settings().getOauth()));
    }

    @Test
    public void createUserStoresTheUserTheServiceCreated() throws Exception {
        initialize();
        UserReply reply = new UserReply();

        Roam.createUser("courier-7", new JSONObject().put("shift", "early"), reply);

        ApiResponse user = reply.await().user;
        String userId = user.getUserId();
        // The account and project ids are compared against what the service assigned to that user.
        assertEquals(userId, settings().getUserId());
        assertEquals(service.accountId(userId), settings().getAccountId());
        assertEquals(service.projectId(userId), settings().getProjectId());
        assertEquals(user.getAppId(), settings().getAppId());
        // A new user starts with the event listener off.
        assertFalse(settings().isEventListener());
        // The description and the metadata both reach the create request body.
        awaitRequest("POST /v3/user/ ", "\"description\":\"courier-7\"", "\"shift\":\"early\"");
    }

    @Test
    public void getUserFetchesAndStoresTheNamedUser() throws Exception {
        initialize();
        String userId = createUser("courier-7");
        LogoutReply logout = new LogoutReply();
        // Logging out first clears the stored user, so the stored id checked below can only come
        // from getUser.
        Roam.logout(logout);
        await(() -> logout.message != null);

        UserReply reply = new UserReply();
        Roam.getUser(userId, reply);

        assertEquals(userId, reply.await().user.getUserId());
        assertEquals(userId, settings().getUserId());
        assertEquals(service.accountId(userId), settings().getAccountId());
        awaitRequest("GET /v3/user/?user_id=" + userId);
    }

    @Test
    public void logoutEndsTheSessionOnTheServiceAndLocally() throws Exception {
        initialize();
        String userId = createUser("courier-7");
        LogoutReply reply = new LogoutReply();

        Roam.logout(reply);

        // Waits for either outcome, so a failed logout shows its error instead of hanging.
        await(() -> reply.message != null || reply.error != null);
        assertEquals("Success", reply.message);
        awaitRequest("POST /v3/user/logout/ ", userId);
        // Logout clears the user, token and account, but the publish key stays.
        assertNull(settings().getUserId());
        assertNull(settings().getOauth());
        assertNull(settings().getAccountId());
        assertEquals(KEY, settings().getPublishKey());
    }

    @Test
    public void deviceTokenAndDescriptionAreStoredAndSentForTheUser() throws Exception {
        initialize();
        String userId = createUser("courier-7");

        // Neither call takes a callback, so the test awaits the requests carrying the user id and
        // the new value instead.
        Roam.setDeviceToken("fcm-token-1");
        Roam.setDescription("night shift");

        assertEquals("fcm-token-1", Roam.getDeviceToken());
        awaitRequest("POST /v3/user/ ", userId, "\"device_token\":\"fcm-token-1\"");
        awaitRequest("POST /v3/user/ ", userId, "\"description\":\"night shift\"");
    }

    @Test
    public void toggledFlagsAreSentAndTheServicesAnswerStoredAndReturned() throws Exception {
        initialize();
        createUser("courier-7");

        UserReply events = new UserReply();
        // Judging by the assertions below, the arguments map to geofence, trips, location and
        // nearby; toggleListener takes location, then event.
        Roam.toggleEvents(true, false, true, false, events);
        events.await();
        UserReply listeners = new UserReply();
        Roam.toggleListener(true, false, listeners);
        listeners.await();

        assertTrue(events.user.isGeofenceEvents());
        assertFalse(events.user.isTripsEvents());
        assertTrue(events.user.isLocationEvents());
        assertFalse(events.user.isNearbyEvents());
        assertTrue(listeners.user.isLocationListener());
        assertFalse(listeners.user.isEventListener());

        // The status calls read the service, not the local copy.
        settings().setGeofenceEvents(false);
        settings().setLocationListener(false);
        UserReply eventsStatus = new UserReply();
        Roam.getEventsStatus(eventsStatus);
        UserReply listenerStatus = new UserReply();
        Roam.getListenerStatus(listenerStatus);

        assertTrue(eventsStatus.await().user.isGeofenceEvents());
        assertTrue(listenerStatus.await().user.isLocationListener());
        // After the status calls the local copy is back to true, so they write the service's
        // answer into settings.
        assertTrue(settings().getGeofenceEvents());
        assertTrue(settings().getLocationEvents());
        assertTrue(settings().isLocationListener());
        assertFalse(settings().isEventListener());
    }

    @Test
    public void anOpenedNotificationSendsItsCampaignId() throws Exception {
        initialize();
        createUser("courier-7");
        Map<String, String> data = new HashMap<>();
        data.put("type", "campaign");
        data.put("cid", "camp-42");
        data.put("title", "Hello");

        // The receive handler keeps type and cid and drops title; opening the notification sends
        // cid as campaign_log_id.
        Bundle bundle = Roam.notificationReceiveHandler(data);
        Roam.notificationOpenedHandler(new Intent().putExtras(bundle));

        assertEquals("campaign", bundle.getString("type"));
        assertEquals("camp-42", bundle.getString("cid"));
        assertFalse(bundle.containsKey("title"));
        awaitRequest("GET /v3/user/ctr/?campaign_log_id=camp-42");
    }

    @Test
    public void aTokenNoLongerAcceptedIsRefreshedOnceAndTheRequestRepeated() throws Exception {
        initialize();
        String userId = createUser("courier-7");
        // The service no longer accepts this token, which sets off the refresh traced below.
        settings().setOauth("expired-token");
        int before = service.requests().size();

        UserReply reply = new UserReply();
        Roam.getEventsStatus(reply);

        assertEquals(userId, reply.await().user.getUserId());
        assertTrue(service.isIssuedToken(settings().getOauth()));
        List<String> sent = service.requests().subList(before, service.requests().size());
        // Three requests: the refused GET, one token request, then the same GET again with the new
        // token, which the service recognises as issued.
        assertEquals(3, sent.size());
        assertTrue(sent.get(0).startsWith("GET /v3/user/?user_id=" + userId));
        assertTrue(sent.get(1).startsWith("POST /v3/user/token/ "));
        assertTrue(sent.get(2).startsWith("GET /v3/user/?user_id=" + userId));
    }
}
