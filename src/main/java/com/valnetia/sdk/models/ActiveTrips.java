/*
 * One trip's flags and timestamps. Gson fills the fields from the snake_case keys named in each
 * SerializedName annotation, and the setters let local records be built field by field.
 */
package com.valnetia.sdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * One trip's state, read from the local store or from the service's active-trips reply.
 */
public class ActiveTrips {
    /**
     * The JSON key is id, not trip_id.
     */
    @SerializedName("id")
    private String tripId;
    @SerializedName("is_started")
    private boolean started;
    @SerializedName("is_paused")
    private boolean paused;
    @SerializedName("is_ended")
    private boolean ended;
    @SerializedName("is_deleted")
    private boolean deleted;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    /**
     * Local trips only: one of OfflineTripDbHelper.SyncStatus' values.
     */
    @SerializedName("sync_status")
    private String syncStatus;

    /**
     * No-argument constructor; every field then keeps its default value until a setter or Gson
     * fills it.
     */
    public ActiveTrips() {
    }

    /**
     * Sets every field except syncStatus, which stays null until setSyncStatus is called.
     */
    public ActiveTrips(String tripId, boolean started, boolean paused, boolean ended, boolean deleted,
                       String createdAt, String updatedAt) {
        this.tripId = tripId;
        this.started = started;
        this.paused = paused;
        this.ended = ended;
        this.deleted = deleted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public String getTripId() {
        return tripId;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Named getEnded rather than isEnded, unlike the other boolean getters.
     */
    public boolean getEnded() {
        return ended;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }
}
