package com.valnetia.sdk.models.events;

/**
 * One event from the realtime channel, in the field names of the trip sync body's events.
 */
public class RoamEvent {
    private String event_id;
    private String event_source;
    private String event_version;
    private String event_type;
    private String trip_id;
    private String user_id;
    private String location_id;
    private String created_at;
}
