/*
 * Drives Roam's initialize, getUser, logout and getEventsStatus into their failure paths, using
 * the shared service and settings from SdkTestBase. Each test sets up the faulty input and makes
 * the call. It then checks the error code the callback got, the log lines, what TrackingSettings
 * kept, or the exact requests the service recorded.
 */
package com.valnetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnetia.sdk.AccountJobsTest.LogoutReply;
import com.valnetia.sdk.AccountJobsTest.UserReply;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.settings.TrackingSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The error paths of the account jobs, run through Roam against the tracking service stand-in.
 */
public class AccountErrorsTest extends SdkTestBase {

    @Test
    public void initializeWithoutBaseUrlOrEndpointLogsItAndStoresNothing() {
        // Empty base URL first, then empty endpoint; the two log lines are read back in that
        // order.
        Roam.initialize(app, KEY, "", "localhost");
        Roam.initialize(app, KEY, service.baseUrl(), "");

        // Both messages are logged under a tag equal to the code of an error built by withMessage.
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(RoamErrors.withMessage("").getCode());
        assertEquals("Base url not found", logged.get(0).msg);
        assertEquals("Iot endpoint not found", logged.get(1).msg);
        TrackingSettings settings = TrackingSettings.getInstance(app);
        // Neither call stores anything, not even the publish key or a token.
        assertNull(settings.getPublishKey());
        assertNull(settings.getBaseUrl());
        assertNull(settings.getIotEndpoint());
        assertNull(settings.getOauth());
    }

    @Test
    public void getUserRejectsAnEmptyIdAMissingKeyAndNoNetwork() {
        // Initialized with an empty key; the replies are read without waiting, so these failures
        // must be reported during the call.
        Roam.initialize(app, "", service.baseUrl(), "localhost");
        UserReply emptyId = new UserReply();
        Roam.getUser("", emptyId);
        UserReply noKey = new UserReply();
        Roam.getUser("some-user", noKey);
        setOnline(false);
        UserReply offline = new UserReply();
        Roam.getUser("some-user", offline);

        assertEquals(RoamErrors.invalidParameter().getCode(), emptyId.error.getCode());
        assertEquals(RoamErrors.invalidParameter().getCode(), noKey.error.getCode());
        assertEquals(RoamErrors.networkUnavailable().getCode(), offline.error.getCode());
    }

    @Test
    public void logoutWithoutUserReportsUserIdMissing() {
        initialize();
        LogoutReply reply = new LogoutReply();

        Roam.logout(reply);

        assertEquals(RoamErrors.userIdMissing().getCode(), reply.error.getCode());
    }

    @Test
    public void aRefusedTokenRefreshReachesTheCallbackWithoutRetry() throws Exception {
        initialize();
        UserReply created = new UserReply();
        Roam.createUser("courier-7", new JSONObject(), created);
        String userId = created.await().user.getUserId();
        // The stored token is no longer accepted, and the service no longer knows the key.
        TrackingSettings.getInstance(app).setOauth("expired-token");
        TrackingSettings.getInstance(app).setPublishKey("pk_revoked");
        // Counting first lets the assertions see only the requests that getEventsStatus causes.
        int before = service.requests().size();

        UserReply reply = new UserReply();
        Roam.getEventsStatus(reply);

        RoamError error = reply.await().error;
        assertEquals("400", error.getCode());
        assertEquals("Invalid publish key.", error.getMessage());
        List<String> sent = service.requests().subList(before, service.requests().size());
        // Just two requests: the rejected GET, then the token request with the revoked key. The
        // service's 400 refusal of that key goes to the callback, and the GET is not repeated.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).startsWith("GET /v3/user/?user_id=" + userId));
        assertTrue(sent.get(1).startsWith("POST /v3/user/token/ {\"publish_key\":\"pk_revoked\""));
    }
}
