/*
 * Holds a location tracking configuration: desired accuracy, update interval, distance filter,
 * stop duration and a tracking option. Three preset constants cover the PASSIVE, BALANCED and
 * ACTIVE options with HIGH accuracy and all numbers zero, while Builder produces CUSTOM
 * configurations. Roam.startTracking takes one of these, and Roam's full startTrip falls back to
 * BALANCED when given null.
 */
package com.valnetia.sdk;

public final class RoamTrackingMode {

    /**
     * The presets differ only in their TrackingOption; interval, distance filter and stop duration
     * are 0 in each.
     */
    public static final RoamTrackingMode PASSIVE = new RoamTrackingMode
            (DesiredAccuracy.HIGH, 0, 0, 0, TrackingOption.PASSIVE);
    public static final RoamTrackingMode BALANCED = new RoamTrackingMode
            (DesiredAccuracy.HIGH, 0, 0, 0, TrackingOption.BALANCED);
    public static final RoamTrackingMode ACTIVE = new RoamTrackingMode
            (DesiredAccuracy.HIGH, 0, 0, 0, TrackingOption.ACTIVE);
    /**
     * Desired Accuracy to get the location
     */
    private DesiredAccuracy desiredAccuracy;

    /**
     * Set once by the constructor; the class has no setters, so a mode's numbers don't change
     * after creation.
     */
    private int updateInterval, distanceFilter, stopDuration;

    private TrackingOption trackingOptions;

    private RoamTrackingMode(DesiredAccuracy desiredAccuracy, int updateInterval, int distanceFilter, int stopDuration, TrackingOption option) {
        this.desiredAccuracy = desiredAccuracy;
        this.updateInterval = updateInterval;
        this.distanceFilter = distanceFilter;
        this.stopDuration = stopDuration;
        this.trackingOptions = option;
    }

    /**
     * Returns the enum constant name, e.g. "HIGH", which DesiredAccuracy.toEnum turns back into
     * the constant; desiredAccuracy must be non-null here.
     */
    public String getDesiredAccuracy() {
        return desiredAccuracy.toString();
    }

    public int getDistanceFilter() {
        return distanceFilter;
    }

    public int getStopDuration() {
        return stopDuration;
    }

    public TrackingOption getTrackingOptions() {
        return trackingOptions;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    /**
     * Application State
     */
    public enum AppState {
        FOREGROUND,
        BACKGROUND,
        ALWAYS_ON;

        /**
         * Enum valueOf is exact and case-sensitive: "FOREGROUND" works, "foreground" throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        public static AppState toEnum(String value) {
            return AppState.valueOf(value);
        }
    }

    /**
     * Action applied to a trip
     */
    public enum TripAction {
        START,
        PAUSE,
        RESUME,
        STOP,
        FORCE_STOP
    }

    /**
     * Set Desired Accuracy
     */
    public enum DesiredAccuracy {
        HIGH,
        MEDIUM,
        LOW;

        public static DesiredAccuracy toEnum(String value) {
            return DesiredAccuracy.valueOf(value);
        }
    }

    /**
     * Tracking option of a mode
     */
    public enum TrackingOption {
        /**
         * Each option carries a fixed integer from 0 to 3, returned by getValue.
         */
        PASSIVE(0),
        BALANCED(1),
        ACTIVE(2),
        CUSTOM(3);

        int value;

        TrackingOption(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Configuration for configuring your Tracking mode Using Building Pattern
     */
    public static class Builder {

        private DesiredAccuracy desiredAccuracy = DesiredAccuracy.HIGH;
        private int updateInterval = 0;
        private int distanceFilter = 0;
        private int stopDuration = 0;

        /**
         * Interval-based builder: distanceFilter and stopDuration stay 0.
         */
        public Builder(int updateInterval) {
            this.updateInterval = updateInterval;
        }

        /**
         * Distance-based builder: updateInterval stays 0, e.g. new Builder(50, 5) gives
         * distanceFilter 50, stopDuration 5 and interval 0.
         */
        public Builder(int distanceFilter, int stopDuration) {
            this.distanceFilter = distanceFilter;
            this.stopDuration = stopDuration;
        }

        /**
         * Defaults: desiredAccuracy is set to {@link DesiredAccuracy#HIGH}.
         */
        public Builder setDesiredAccuracy(DesiredAccuracy accuracy) {
            this.desiredAccuracy = accuracy;
            return this;
        }

        /**
         * Returns the {@link RoamTrackingMode} built from the parameters specified.
         */
        public RoamTrackingMode build() {
            // Always tags the result CUSTOM, so a built mode never carries a preset's option even
            // with the same numbers.
            return new RoamTrackingMode(desiredAccuracy, updateInterval, distanceFilter, stopDuration, TrackingOption.CUSTOM);
        }
    }
}
