/*
 * Stand-in for the tracking service's REST API, which can't be had here. It does the real work
 * from what it is sent: it keeps the publish keys it was started with, issues tokens for them,
 * holds the users and trips that the SDK creates and answers from them, with the paths, bodies
 * and reply shapes of api/RoamTripApi, api/RequestBodyFactory, api/ResponseParser and the Gson
 * models. Runs on the JDK's HTTP server on a free loopback port.
 */
package com.valnetia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class TrackingService {

    /** Told of each event the service records (a trip started, paused, resumed or ended). */
    public interface EventListener {
        void onEvent(String accountId, String projectId, String userId, String eventJson);
    }

    /** Fields of a user that a request may not change. */
    private static final Set<String> USER_IDS = new HashSet<>(Arrays.asList("user_id", "app_id", "account_id", "project_id"));

    /** Per publish key: its account, project and app ids. */
    private final Map<String, String[]> keys = new HashMap<>();
    /** Issued token -> publish key. */
    private final Map<String, String> tokens = new HashMap<>();
    /** User id -> the user's data, as GET /v3/user/ answers it. */
    private final Map<String, JsonObject> users = new HashMap<>();
    /** User id -> the publish key it was created under. */
    private final Map<String, String> userKeys = new HashMap<>();
    /** Trip id -> trip, created and run here or synced from the SDK's local store. */
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    /** Each request as "METHOD /path?query body", in arrival order. */
    private final List<String> requests = new ArrayList<>();
    private final List<String[]> pendingEvents = new ArrayList<>();
    private EventListener listener;
    private HttpServer server;

    public TrackingService(String... publishKeys) {
        for (String key : publishKeys) {
            keys.put(key, new String[]{newId(), newId(), newId()});
        }
    }

    /** Binds 127.0.0.1 on a free port, starts serving and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to hand to Roam.initialize; Retrofit wants it to end in '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized boolean isIssuedToken(String token) {
        return tokens.containsKey(token);
    }

    public synchronized String accountId(String userId) {
        return userKeys.containsKey(userId) ? keys.get(userKeys.get(userId))[0] : null;
    }

    public synchronized String projectId(String userId) {
        return userKeys.containsKey(userId) ? keys.get(userKeys.get(userId))[1] : null;
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** The requests received so far, each as "METHOD /path?query body". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Object[] reply;
        List<String[]> events;
        EventListener target;
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            try {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params(query),
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("Device-Token"),
                        exchange.getRequestHeaders().getFirst("Device-Uuid"), body);
            } catch (RuntimeException e) {
                // A body that is no JSON or a field of the wrong type.
                reply = error(400, "Invalid request: " + e.getMessage());
            }
            events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
            target = listener;
        }
        byte[] bytes = reply[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        // Told outside the lock, so a listener may call back into the service.
        for (String[] event : events) {
            if (target != null) {
                target.onEvent(event[0], event[1], event[2], event[3]);
            }
        }
    }

    /** Returns {status code, reply JSON}. */
    private Object[] route(String method, String path, Map<String, String> query, String authorization,
                           String deviceToken, String deviceUuid, String body) {
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (method.equals("POST") && path.equals("/v3/user/token/")) {
            return issueToken(in);
        }
        String key = authorization == null ? null : tokens.get(authorization);
        if (key == null) {
            return error(401, "Invalid token.");
        }
        if (path.equals("/v3/user/")) {
            if (method.equals("GET")) {
                JsonObject user = userOf(key, query.get("user_id"));
                if (user == null) {
                    return error(400, "User does not exist.");
                }
                for (String field : new String[]{"brand", "model", "os_version", "sdk_version"}) {
                    if (query.containsKey(field)) {
                        user.addProperty(field, query.get(field));
                    }
                }
                if (deviceUuid != null) {
                    user.addProperty("device_uuid", deviceUuid);
                }
                if (deviceToken != null) {
                    user.addProperty("device_token", deviceToken);
                }
                return ok(200, "User details.", user);
            }
            return saveUser(key, in);
        }
        if (method.equals("POST") && path.equals("/v3/user/logout/")) {
            JsonObject user = userOf(key, string(in, "user_id"));
            if (user == null) {
                return error(400, "User does not exist.");
            }
            user.remove("device_token");
            return ok(200, "User logged out.", null);
        }
        if (method.equals("GET") && path.equals("/v3/user/ctr/")) {
            String campaign = query.get("campaign_log_id");
            if (campaign == null || campaign.isEmpty()) {
                return error(400, "campaign_log_id is required.");
            }
            return ok(200, "Campaign click received.", null);
        }
        if (method.equals("POST") && path.equals("/v3/location/update/")) {
            String userId = string(in, "user_id");
            JsonObject user = userId == null ? null : userOf(key, userId);
            if (userId != null && user == null) {
                return error(400, "User does not exist.");
            }
            if (user != null) {
                int count = user.has("location_count") ? user.get("location_count").getAsInt() : 0;
                user.addProperty("location_count", count + in.get("count").getAsInt());
            }
            return ok(200, "Location count updated.", null);
        }
        if (path.startsWith("/v3/trips/")) {
            return routeTrip(key, method, path, in);
        }
        return error(404, "Not found.");
    }

    /** The trip endpoints, with the bodies of RequestBodyFactory and the replies of the models. */
    private Object[] routeTrip(String key, String method, String path, JsonObject in) {
        if (method.equals("POST") && path.equals("/v3/trips/v2/create/")) {
            String userId = string(in, "user_id");
            if (userOf(key, userId) == null) {
                return error(400, "User does not exist.");
            }
            Trip trip = new Trip(newId(), userId, now());
            trips.put(trip.id, trip);
            JsonArray data = new JsonArray();
            data.add(tripJson(trip));
            return ok(201, "Trip created.", data);
        }
        if (method.equals("POST") && path.equals("/v3/trips/")) {
            return tripAction(tripOf(key, string(in, "trip_id")), in);
        }
        if (method.equals("POST") && path.equals("/v3/trips/v2/sync/")) {
            return syncTrip(key, in);
        }
        if (method.equals("GET") && path.startsWith("/v3/trips/active/v2/")) {
            String userId = idIn(path, "/v3/trips/active/v2/");
            if (userOf(key, userId) == null) {
                return error(400, "User does not exist.");
            }
            JsonArray data = new JsonArray();
            for (Trip trip : trips.values()) {
                if (trip.userId.equals(userId) && !trip.ended) {
                    data.add(tripJson(trip));
                }
            }
            return ok(200, "Active trips.", data);
        }
        String[] prefixes = {"/v3/trips/v2/sync/", "/v3/trips/v2/summary/", "/v3/trips/v2/get/"};
        for (String prefix : prefixes) {
            if (method.equals("GET") && path.startsWith(prefix)) {
                Trip trip = tripOf(key, idIn(path, prefix));
                if (trip == null) {
                    return error(400, "Trip id does not exist.");
                }
                if (prefix.equals(prefixes[0])) {
                    JsonObject data = new JsonObject();
                    data.addProperty("sync_status", trip.synced);
                    return ok(200, "Trip sync status.", data);
                }
                if (prefix.equals(prefixes[1])) {
                    return ok(200, "Trip summary.", summaryJson(trip));
                }
                JsonObject detail = tripJson(trip);
                detail.addProperty("trip_started_at", trip.startedAt);
                detail.addProperty("trip_ended_at", trip.endedAt);
                detail.add("events", trip.events);
                JsonArray data = new JsonArray();
                data.add(detail);
                return ok(200, "Trip details.", data);
            }
        }
        return error(404, "Not found.");
    }

    /**
     * POST /v3/trips/ with one of start, trip_pause, trip_resume or end: changes the trip's state,
     * records the event and tells the listener of it.
     */
    private Object[] tripAction(Trip trip, JsonObject in) {
        if (trip == null) {
            return error(400, "Trip id does not exist.");
        }
        long nowMs = System.currentTimeMillis();
        String name;
        if (trip.ended) {
            return error(400, "Trip already ended.");
        } else if (in.has("start")) {
            if (trip.started) {
                return error(400, "Trip already started.");
            }
            trip.started = true;
            trip.startMs = nowMs;
            trip.startedAt = now();
            name = "started";
        } else if (!trip.started) {
            return error(400, "Trip not started.");
        } else if (in.has("trip_pause")) {
            if (trip.paused) {
                return error(400, "Trip already paused.");
            }
            trip.paused = true;
            trip.pausedAtMs = nowMs;
            name = "paused";
        } else if (in.has("trip_resume")) {
            if (!trip.paused) {
                return error(400, "Trip not paused.");
            }
            trip.paused = false;
            trip.pausedMs += nowMs - trip.pausedAtMs;
            name = "resumed";
        } else if (in.has("end")) {
            if (trip.paused) {
                trip.paused = false;
                trip.pausedMs += nowMs - trip.pausedAtMs;
            }
            trip.ended = true;
            trip.endMs = nowMs;
            trip.endedAt = now();
            name = "ended";
        } else {
            return error(400, "No trip action sent.");
        }
        trip.updatedAt = now();
        JsonObject event = new JsonObject();
        event.addProperty("event_id", newId());
        event.addProperty("event_source", "roam:trip");
        event.addProperty("event_version", "1.0");
        event.addProperty("event_type", "roam:trip:" + name);
        event.addProperty("trip_id", trip.id);
        event.addProperty("user_id", trip.userId);
        event.addProperty("location_id", string(in, "location_id"));
        event.addProperty("created_at", trip.updatedAt);
        trip.events.add(event);
        String[] ids = keys.get(userKeys.get(trip.userId));
        pendingEvents.add(new String[]{ids[0], ids[1], trip.userId, event.toString()});
        return ok(200, "Trip " + name + ".", null);
    }

    /**
     * POST v3/trips/v2/sync/: keeps an ended local trip with its events, route, distance and
     * duration. Sending the same trip again replaces it; a trip run here is not overwritten.
     */
    private Object[] syncTrip(String key, JsonObject in) {
        String tripId = string(in, "trip_id");
        String userId = string(in, "user_id");
        if (tripId == null) {
            return error(400, "trip_id is required.");
        }
        if (userOf(key, userId) == null) {
            return error(400, "User does not exist.");
        }
        if (trips.containsKey(tripId) && !trips.get(tripId).synced) {
            return error(400, "Trip already exists.");
        }
        Trip trip = new Trip(tripId, userId, string(in, "created_at") != null ? string(in, "created_at") : now());
        trip.updatedAt = string(in, "updated_at") != null ? string(in, "updated_at") : trip.createdAt;
        trip.startedAt = string(in, "trip_started_at");
        trip.endedAt = string(in, "trip_ended_at");
        trip.started = trip.startedAt != null;
        trip.ended = trip.endedAt != null;
        trip.synced = true;
        trip.distance = in.has("distance_covered") ? in.get("distance_covered").getAsDouble() : 0;
        trip.duration = in.has("duration") ? in.get("duration").getAsLong() : 0;
        if (in.has("events")) {
            trip.events = in.getAsJsonArray("events");
        }
        if (in.has("route")) {
            for (JsonElement element : in.getAsJsonArray("route")) {
                JsonObject sent = element.getAsJsonObject();
                JsonArray lngLat = new JsonArray();
                lngLat.add(sent.get("lon"));
                lngLat.add(sent.get("lat"));
                JsonObject coordinates = new JsonObject();
                coordinates.addProperty("type", "Point");
                coordinates.add("coordinates", lngLat);
                JsonObject point = new JsonObject();
                point.add("activity", sent.get("activity"));
                point.add("altitude", sent.get("alt"));
                point.add("recorded_at", sent.get("recorded_at"));
                point.add("coordinates", coordinates);
                trip.route.add(point);
            }
        }
        trips.put(tripId, trip);
        return ok(200, "Trip synced.", null);
    }

    /** The fields of RoamCreateTrip, which ActiveTrips reads too. */
    private static JsonObject tripJson(Trip trip) {
        JsonObject json = new JsonObject();
        json.addProperty("id", trip.id);
        json.addProperty("user_id", trip.userId);
        json.addProperty("is_started", trip.started);
        json.addProperty("is_paused", trip.paused);
        json.addProperty("is_ended", trip.ended);
        json.addProperty("is_deleted", false);
        json.addProperty("created_at", trip.createdAt);
        json.addProperty("updated_at", trip.updatedAt);
        return json;
    }

    /**
     * RoamTripSummary: a trip run here lasts from its start to its end (or now) less its paused
     * time, in seconds; a synced trip keeps what was sent. The trip status names are those of the
     * SDK's local store.
     */
    private JsonObject summaryJson(Trip trip) {
        long duration = trip.duration;
        if (!trip.synced && trip.started) {
            long nowMs = System.currentTimeMillis();
            long end = trip.ended ? trip.endMs : nowMs;
            duration = (end - trip.startMs - trip.pausedMs - (trip.paused ? nowMs - trip.pausedAtMs : 0)) / 1000L;
        }
        double gain = 0;
        for (int i = 1; i < trip.route.size(); i++) {
            double rise = trip.route.get(i).getAsJsonObject().get("altitude").getAsDouble()
                    - trip.route.get(i - 1).getAsJsonObject().get("altitude").getAsDouble();
            gain += Math.max(rise, 0);
        }
        JsonObject json = new JsonObject();
        json.addProperty("user_id", trip.userId);
        json.addProperty("project_id", keys.get(userKeys.get(trip.userId))[1]);
        json.addProperty("trip_status", trip.ended ? "completed" : trip.started ? "ongoing" : "created");
        json.addProperty("trip_id", trip.id);
        json.addProperty("distance_covered", trip.distance);
        json.addProperty("duration", duration);
        json.addProperty("total_elevation_gain", gain);
        json.add("route", trip.route);
        return json;
    }

    /** The trip with this id held for a user of this key, or null. */
    private Trip tripOf(String key, String tripId) {
        Trip trip = tripId == null ? null : trips.get(tripId);
        return trip != null && key.equals(userKeys.get(trip.userId)) ? trip : null;
    }

    /** The id between prefix and the closing '/' of a path, or null. */
    private static String idIn(String path, String prefix) {
        String id = path.substring(prefix.length());
        id = id.endsWith("/") ? id.substring(0, id.length() - 1) : id;
        return id.isEmpty() || id.contains("/") ? null : id;
    }

    /** Now, in the SDK's timestamp format (DateUtils). */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** POST /v3/user/token/ with {"publish_key", "package_name"}. */
    private Object[] issueToken(JsonObject in) {
        String key = string(in, "publish_key");
        if (key == null || !keys.containsKey(key)) {
            return error(400, "Invalid publish key.");
        }
        String token = newId() + newId();
        tokens.put(token, key);
        JsonObject data = new JsonObject();
        data.addProperty("sdk_token", token);
        return ok(200, "Token generated.", data);
    }

    /**
     * POST /v3/user/: without user_id a new user is created under the token's key; with it, the
     * named user is updated. Every sent field but the ids is kept.
     */
    private Object[] saveUser(String key, JsonObject in) {
        JsonObject user;
        String userId = string(in, "user_id");
        if (userId == null) {
            String[] ids = keys.get(key);
            user = new JsonObject();
            user.addProperty("user_id", newId());
            user.addProperty("app_id", ids[2]);
            user.addProperty("account_id", ids[0]);
            user.addProperty("project_id", ids[1]);
            user.addProperty("description", "");
            for (String flag : new String[]{"geofence_events", "trips_events", "location_events",
                    "nearby_events", "location_listener", "event_listener"}) {
                user.addProperty(flag, false);
            }
            users.put(user.get("user_id").getAsString(), user);
            userKeys.put(user.get("user_id").getAsString(), key);
        } else {
            user = userOf(key, userId);
            if (user == null) {
                return error(400, "User does not exist.");
            }
        }
        for (Map.Entry<String, JsonElement> field : in.entrySet()) {
            if (!USER_IDS.contains(field.getKey())) {
                user.add(field.getKey(), field.getValue());
            }
        }
        return ok(userId == null ? 201 : 200, userId == null ? "User created." : "User updated.", user);
    }

    /** The user with this id created under this key, or null. */
    private JsonObject userOf(String key, String userId) {
        return userId != null && key.equals(userKeys.get(userId)) ? users.get(userId) : null;
    }

    private static Object[] ok(int code, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("msg", msg);
        if (data != null) {
            reply.add("data", data);
        }
        return new Object[]{code, reply};
    }

    /** {"msg": ..., "error": {"ErrorCode": ..., "msg": ...}}, as parseError reads it. */
    private static Object[] error(int code, String msg) {
        JsonObject error = new JsonObject();
        error.addProperty("ErrorCode", String.valueOf(code));
        error.addProperty("msg", msg);
        JsonObject reply = new JsonObject();
        reply.addProperty("msg", msg);
        reply.add("error", error);
        return new Object[]{code, reply};
    }

    private static String string(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** A trip the service holds; times in ms are the service's own clock. */
    private static class Trip {
        final String id;
        final String userId;
        final String createdAt;
        String updatedAt;
        String startedAt;
        String endedAt;
        boolean started;
        boolean paused;
        boolean ended;
        boolean synced;
        long startMs;
        long pausedAtMs;
        long pausedMs;
        long endMs;
        double distance;
        long duration;
        JsonArray events = new JsonArray();
        JsonArray route = new JsonArray();

        Trip(String id, String userId, String createdAt) {
            this.id = id;
            this.userId = userId;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }
}
