/*
 * A read-only event with no setters, filled from JSON by field name. gettrip.Events maps different
 * Java names through SerializedName, but this class uses the JSON keys directly, so a renamed
 * field would stop being filled.
 */
package com.valnetia.sdk.models.events;

/**
 * One event from the realtime channel, in the field names of the trip sync body's events.
 */
public class RoamEvent {
    private String event_id;
    private String event_source;
    private String event_version;
    /**
     * The same kind of string that EventRecorder.runningTime matches by suffix, such as one ending
     * in ":paused" or ":resumed".
     */
    private String event_type;
    private String trip_id;
    private String user_id;
    private String location_id;
    private String created_at;

    public String getEvent_id() {
        return event_id;
    }

    public String getEvent_source() {
        return event_source;
    }

    public String getEvent_version() {
        return event_version;
    }

    public String getEvent_type() {
        return event_type;
    }

    public String getTrip_id() {
        return trip_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getLocation_id() {
        return location_id;
    }

    public String getCreated_at() {
        return created_at;
    }
}
