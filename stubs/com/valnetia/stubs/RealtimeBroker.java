// Stands in for the tracking service's realtime side behind the IoT endpoint: an MQTT broker on
// wss://localhost:443/mqtt with the service's custom-authorizer login, the account and user device
// shadows, and the events feed of the users' recorded events.
package com.valnetia.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RealtimeBroker {
    /** Key store with the self-signed certificate of localhost that the build makes; the test JVM trusts it. */
    public static final String KEY_STORE = "target/localhost.p12";
    public static final String KEY_STORE_PASSWORD = "changeit";

    private static final Pattern USERNAME = Pattern.compile("sdk_(\\d+)\\?x-amz-customauthorizer-name=.*");
    private static final Pattern CLIENT_ID = Pattern.compile("(.+)_[0-9a-f-]{36}");
    private static final String THINGS = "$aws/things/";
    private static final String ACCOUNT_DESIRED = "{\"location_tracking\": true, \"pub/sub\": true}";
    private static final String USER_DESIRED = "{\"geofence_events\": true, \"location_events\": true, "
            + "\"trips_events\": true, \"nearby_events\": true, \"location_listener\": true, "
            + "\"event_listener\": true, \"is_deleted\": false}";

    private final TrackingService service;
    private final String[] publishKeys;
    private final Map<String, JsonObject> shadows = new ConcurrentHashMap<>();
    private final Server server = new Server();

    /**
     * @param service     the REST stand-in that knows the users and records their events
     * @param publishKeys the secrets a client's password may be made with
     */
    public RealtimeBroker(TrackingService service, String... publishKeys) {
        this.service = service;
        this.publishKeys = publishKeys;
    }

    /** Listens on 127.0.0.1:443 (secure websockets only) and forwards events. */
    public void start() throws IOException {
        File store = new File(KEY_STORE);
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "disabled");
        config.setProperty("secure_websocket_port", "443");
        config.setProperty("jks_path", store.getAbsolutePath());
        config.setProperty("key_store_type", "pkcs12");
        config.setProperty("key_store_password", KEY_STORE_PASSWORD);
        config.setProperty("key_manager_password", KEY_STORE_PASSWORD);
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(config), Collections.singletonList(new ShadowRequests()), null,
                this::checkLogin, null);
        service.setEventListener((accountId, projectId, userId, eventJson) -> publish(
                "events/" + accountId + "/" + projectId + "/" + userId, "{\"events\": [" + eventJson + "]}"));
    }

    public void stop() {
        server.stopServer();
    }

    /** Changes desired keys of a shadow (thing "account_<id>" or "user_<id>") and announces the whole document. */
    public synchronized void updateShadow(String thing, String desiredJson) {
        JsonObject desired = shadow(thing).getAsJsonObject("state").getAsJsonObject("desired");
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(desiredJson).getAsJsonObject().entrySet()) {
            desired.add(entry.getKey(), entry.getValue());
        }
        publish(THINGS + thing + "/shadow/update/accepted", shadow(thing).toString());
    }

    /** Forgets every stored shadow, without announcing it: a later get answers the defaults. */
    public void clearShadows() {
        shadows.clear();
    }

    /** Custom authorizer: username sdk_<time>?x-amz-customauthorizer-name=..., client id <user>_<uuid>, password sha512(user + time + secret). */
    private boolean checkLogin(String clientId, String username, byte[] password) {
        Matcher name = USERNAME.matcher(username == null ? "" : username);
        Matcher client = CLIENT_ID.matcher(clientId);
        if (!name.matches() || !client.matches() || password == null
                || service.accountId(client.group(1)) == null) {
            return false;
        }
        String given = new String(password, StandardCharsets.UTF_8);
        for (String key : publishKeys) {
            if (sha512Hex(client.group(1) + name.group(1) + key).equals(given)) {
                return true;
            }
        }
        return false;
    }

    private static String sha512Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(input.getBytes(StandardCharsets.UTF_8));
            return String.format("%0128x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject shadow(String thing) {
        return shadows.computeIfAbsent(thing, t -> JsonParser.parseString("{\"state\": {\"desired\": "
                + (t.startsWith("account_") ? ACCOUNT_DESIRED : USER_DESIRED) + "}}").getAsJsonObject());
    }

    private void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "service");
    }

    /** Answers a get on $aws/things/<thing>/shadow/get with the stored document on .../get/accepted. */
    private class ShadowRequests extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "shadows";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            String topic = msg.getTopicName();
            if (topic.startsWith(THINGS) && topic.endsWith("/shadow/get")) {
                String thing = topic.substring(THINGS.length(), topic.length() - "/shadow/get".length());
                synchronized (RealtimeBroker.this) {
                    publish(topic + "/accepted", shadow(thing).toString());
                }
            }
        }
    }
}
