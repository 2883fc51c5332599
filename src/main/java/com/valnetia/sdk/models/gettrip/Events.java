package com.valnetia.sdk.models.gettrip;

import com.google.gson.annotations.SerializedName;

/**
 * One trip event (type "roam:trip:started" and so on), cached locally or in a trip's detail. The
 * JSON names are those of the events in the trip sync body.
 */
public class Events {
    @SerializedName("event_id")
    private String id;
    private String trip_id;
    private String user_id;
    @SerializedName("location_id")
    private String user_location_id;
    private String event_type;
    private String created_at;

    public String getId() {
        return id;
    }

    public String getTrip_id() {
        return trip_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_location_id() {
        return user_location_id;
    }

    public String getEvent_type() {
        return event_type;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTrip_id(String trip_id) {
        this.trip_id = trip_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_location_id(String user_location_id) {
        this.user_location_id = user_location_id;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
}
