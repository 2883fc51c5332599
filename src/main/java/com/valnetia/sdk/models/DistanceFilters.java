package com.valnetia.sdk.models;

import android.content.Intent;
import android.location.Location;

import com.valnetia.sdk.RoamTrackingMode;
import com.valnetia.sdk.settings.TrackingSettings;

import java.util.List;
import java.util.UUID;

/**
 * Ids, distance filters, stop durations and names shared by the tracking and trip code.
 */
public final class DistanceFilters {

    /**
     * Accuracy in metres that the fix taken for a trip action must meet. Roam writes it before each
     * trip call: the caller's distance, or 500 for the forms without one.
     */
    public static int distanceFilter = 500;

    /**
     * How the device moved when a fix was taken.
     */
    public enum ActivityType {
        STOP,
        MOVING
    }

    private DistanceFilters() {
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The campaign id that notificationReceiveHandler put in the bundle as "cid", or null.
     */
    public static String getCampaignIdFromIntent(Intent intent) {
        return intent.getStringExtra("cid");
    }

    /**
     * Name sent as "activity": "stop" or "moving".
     */
    public static String getActivity(ActivityType activity) {
        return activity.toString().toLowerCase();
    }

    /**
     * Name sent as "tracking_mode" for a stored TrackingOption value, e.g. "balanced".
     */
    public static String modeName(int type) {
        for (RoamTrackingMode.TrackingOption option : RoamTrackingMode.TrackingOption.values()) {
            if (option.getValue() == type) {
                return option.toString().toLowerCase();
            }
        }
        return null;
    }

    /**
     * ALWAYS_ON tracks in every state; FOREGROUND only while an activity is started ("F");
     * BACKGROUND whenever none is.
     */
    public static boolean shouldTrack(RoamTrackingMode.AppState state, TrackingSettings settings) {
        boolean foreground = "F".equals(settings.getAppState());
        switch (state) {
            case FOREGROUND:
                return foreground;
            case BACKGROUND:
                return !foreground;
            default:
                return true;
        }
    }

    /**
     * Metres per second to km/h.
     */
    public static float convertSpeed(float metersPerSecond) {
        return metersPerSecond * 3.6f;
    }

    /**
     * Largest accuracy in metres the accuracy engine lets through: the stored filter, or 50 (the
     * engine's default) when none is stored, as after a new tracking mode cleared it.
     */
    public static int getAccuracyThreshold(TrackingSettings settings) {
        int filter = settings.getAccuracyFilter();
        return filter > 0 ? filter : 50;
    }

    /**
     * Metres between fixes. A CUSTOM mode uses its own filter; the presets use 10 (ACTIVE), 50
     * (BALANCED) or 100 (PASSIVE) metres, doubled from 30 km/h and doubled again from 80 km/h.
     */
    public static int getDistanceFilter(TrackingSettings settings, long speed) {
        int type = settings.getType();
        if (type == RoamTrackingMode.TrackingOption.CUSTOM.getValue()) {
            return settings.getDistanceFilter();
        }
        int filter = 100;
        if (type == RoamTrackingMode.TrackingOption.ACTIVE.getValue()) {
            filter = 10;
        } else if (type == RoamTrackingMode.TrackingOption.BALANCED.getValue()) {
            filter = 50;
        }
        if (speed >= 80) {
            return filter * 4;
        }
        return speed >= 30 ? filter * 2 : filter;
    }

    /**
     * The filter for the mean of the last five speeds (km/h), kept in speedHistory, and never finer
     * than the fix's own accuracy.
     */
    public static int computeDistanceFilter(TrackingSettings settings, List<Integer> speedHistory, Location location, int speed) {
        speedHistory.add(speed);
        if (speedHistory.size() > 5) {
            speedHistory.remove(0);
        }
        long sum = 0;
        for (int value : speedHistory) {
            sum += value;
        }
        return Math.max(getDistanceFilter(settings, sum / speedHistory.size()), (int) location.getAccuracy());
    }

    /**
     * Seconds a device must stay in the stop fence: the time the speed (km/h) needs to cross the
     * distance filter, and at least a minute.
     */
    public static int computeStopDuration(int distanceFilter, int speed) {
        if (speed <= 0) {
            return 60;
        }
        return Math.max(60, (int) (distanceFilter * 3.6f / speed));
    }
}
