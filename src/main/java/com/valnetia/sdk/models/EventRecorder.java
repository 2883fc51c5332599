package com.valnetia.sdk.models;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.valnetia.sdk.RoamTrackingMode;
import com.valnetia.sdk.callback.RoamTripStatusCallback;
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.gettrip.Events;
import com.valnetia.sdk.offline.OfflineTripDbHelper;
import com.valnetia.sdk.offline.TripEventCache;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records fixes on local trips and reads their status. An instance is an ended local trip waiting
 * to be synced (OfflineTripDbHelper.getUnsyncedTrips).
 */
public class EventRecorder {
    private String tripId;
    private String userId;
    private String createdAt;
    private String updatedAt;
    private String locationId;
    private String tripStartedAt;
    private String tripEndedAt;
    private double distanceCovered;
    private long duration;
    private String metadata;

    /**
     * A tracked fix: recorded on every running local trip.
     */
    public static void record(Context context, String locationId, Location location, DistanceFilters.ActivityType activity,
                              String time, TrackingSettings settings, String tripId) throws WrappedException {
        record(context, locationId, location, activity, time, settings, tripId, null);
    }

    /**
     * Adds the fix as a route point of the trip (of every running local trip when tripId is null),
     * then stores its distance and running time. The trip's status must already be updated for
     * action. Distance is added only for a stretch the trip ran: not up to the fix that resumes
     * it, nor up to the fix that ends it while paused. The subscribed trip's new status is
     * broadcast.
     */
    public static void record(Context context, String locationId, Location location, DistanceFilters.ActivityType activity,
                              String time, TrackingSettings settings, String tripId, RoamTrackingMode.TripAction action)
            throws WrappedException {
        try {
            OfflineTripDbHelper dbHelper = OfflineTripDbHelper.getInstance(context);
            List<ActiveTrips> trips = new ArrayList<>();
            if (tripId == null) {
                trips = dbHelper.getOngoingTrips();
            } else {
                trips.add(dbHelper.getTripInfo(tripId));
            }
            for (ActiveTrips trip : trips) {
                String id = trip.getTripId();
                TripLocation state = dbHelper.getTripState(id);
                double distance = state.getDistanceCovered();
                if (action == RoamTrackingMode.TripAction.PAUSE
                        || (action != RoamTrackingMode.TripAction.RESUME && !trip.isPaused())) {
                    distance += dbHelper.getLastLocation(id).distanceTo(location);
                }
                dbHelper.insertRouteLocation(id, locationId, location, activity, time);
                dbHelper.updateTripProgress(id, runningTime(context, id, state.getTripStartedAt(), time), distance);

                if (id.equals(settings.getSubscribeTrip())) {
                    Intent intent = new Intent("com.valnetia.android.RECEIVED");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("packageName", context.getPackageName());
                    intent.putExtra("com.valnetia.android.USER.TRIPS", new TripStatusListener(dbHelper.getTripState(id), location));
                    context.sendBroadcast(intent);
                }
            }
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * Seconds from the start to time, less the paused stretches in the trip's cached events; a
     * pause not yet resumed runs to time.
     */
    private static long runningTime(Context context, String tripId, String startedAt, String time) throws ParseException {
        long paused = 0;
        String pausedAt = null;
        for (Events event : TripEventCache.getInstance(context).getEventsForTrip(tripId)) {
            if (event.getEvent_type().endsWith(":paused")) {
                pausedAt = event.getCreated_at();
            } else if (event.getEvent_type().endsWith(":resumed") && pausedAt != null) {
                paused += DateUtils.getDifference(event.getCreated_at(), pausedAt);
                pausedAt = null;
            }
        }
        if (pausedAt != null) {
            paused += DateUtils.getDifference(time, pausedAt);
        }
        return DateUtils.getDifference(time, startedAt) - paused;
    }

    /**
     * A local trip's stored progress and last route point; tripNotFound when the trip isn't stored.
     */
    public static void fetchTripStatus(Context context, String tripId, RoamTripStatusCallback callback) {
        OfflineTripDbHelper dbHelper = OfflineTripDbHelper.getInstance(context);
        TripLocation state = dbHelper.getTripState(tripId);
        if (TextUtils.isEmpty(state.getTripId())) {
            callback.onFailure(RoamErrors.tripNotFound());
            return;
        }
        callback.onSuccess(new RoamTripStatus(state, dbHelper.getLastLocation(tripId)));
    }

    public String getTripId() {
        return tripId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getTripStartedAt() {
        return tripStartedAt;
    }

    public String getTripEndedAt() {
        return tripEndedAt;
    }

    public double getDistanceCovered() {
        return distanceCovered;
    }

    public long getDuration() {
        return duration;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setTripStartedAt(String tripStartedAt) {
        this.tripStartedAt = tripStartedAt;
    }

    public void setTripEndedAt(String tripEndedAt) {
        this.tripEndedAt = tripEndedAt;
    }

    public void setDistanceCovered(double distanceCovered) {
        this.distanceCovered = distanceCovered;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
