/*
 * Tests the typed storage of SharedPreferencesController and the request chain of NativeApi. The
 * first test writes one value of each type through chained setters, reads them back, then removes
 * one key and clears the rest. The second posts a JSON body to a local HttpServer that echoes the
 * token header and the body, then repeats the call after the server stops.
 */
package com.fentero.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fentero.courier.BackgroundGeolocation.SharedPreferencesController;
import com.fentero.courier.NativeApi.NativeApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndNativeApiTest {

    @Test
    public void preferencesKeepEachTypeUntilRemovedOrCleared() {
        // The context is set before init, in one chain on the shared instance.
        SharedPreferencesController prefs = SharedPreferencesController.getInstance()
                .setContext(RuntimeEnvironment.getApplication()).init();
        prefs.setString("token", "t-1").setInteger("count", 3).setLong("since", 12.9)
                .setFloat("ratio", 0.5f).setBoolean("online", true);

        assertEquals("t-1", prefs.getString("token", null));
        assertEquals(3, prefs.getInteger("count", 0));
        // setLong is given 12.9, and the stored value reads back as 12.
        assertEquals(12L, prefs.getLong("since", 0));
        assertEquals(0.5f, prefs.getFloat("ratio", 0), 0);
        prefs.remove("token");
        assertNull(prefs.getString("token", null));
        // remove drops only the named key; count survives.
        assertEquals(3, prefs.getInteger("count", 0));
        prefs.clearPrefs();
        assertFalse(prefs.getBoolean("online", false));
    }

    @Test
    public void nativeApiPostsJsonWithBearerTokenAndGivesNullWhenUnreachable() throws Exception {
        // Port 0 lets the system choose a free port, read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply joins the Authorization header and the body with a bar, so one comparison
            // checks both.
            byte[] reply = (exchange.getRequestHeaders().getFirst("Authorization") + "|" + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track";
        try {
            Response response = NativeApi.getInstance().createRequestBody("{\"lat\":35.7}").buildRequest("abc", url).build().makeCall();
            assertEquals("Bearer abc|{\"lat\":35.7}", response.body().string());
        } finally {
            server.stop(0);
        }

        // The same call after the server stopped is expected to return null rather than throw.
        assertNull(NativeApi.getInstance().createRequestBody("{}").buildRequest("abc", url).build().makeCall());
    }
}
