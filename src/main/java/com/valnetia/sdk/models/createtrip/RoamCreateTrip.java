/*
 * Trip flags and timestamps, named like the JSON keys. Each flag is an independent boolean, so
 * nothing here stops is_started and is_ended from both being true. The getters keep the get prefix
 * followed by the key name.
 */
package com.valnetia.sdk.models.createtrip;

/**
 * A created trip: one item of CreateTrip's data, or a local trip read back from the store.
 */
public class RoamCreateTrip {
    private String id;
    private String user_id;
    /**
     * Unset booleans default to false, so a reply that leaves out a flag reads as not started, not
     * paused, not ended and not deleted.
     */
    private boolean is_started;
    private boolean is_paused;
    private boolean is_ended;
    private boolean is_deleted;
    /**
     * created_at and updated_at stay strings as received and are not parsed or compared here.
     */
    private String created_at;
    private String updated_at;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public boolean getIs_started() {
        return is_started;
    }

    public void setIs_started(boolean is_started) {
        this.is_started = is_started;
    }

    public boolean getIs_paused() {
        return is_paused;
    }

    public void setIs_paused(boolean is_paused) {
        this.is_paused = is_paused;
    }

    public boolean getIs_ended() {
        return is_ended;
    }

    public void setIs_ended(boolean is_ended) {
        this.is_ended = is_ended;
    }

    public boolean getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }
}
