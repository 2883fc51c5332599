/*
 * Each failure the SDK reports gets a RoamError built here with a fixed code and an English
 * message. A receiver can therefore compare getCode instead of the message text. Every factory
 * call returns a new object, and the int code is turned into its decimal string in one private
 * helper. Renumbering an entry changes the code that every receiver sees, and nothing here stops
 * two factories from sharing a number.
 */
package com.valnetia.sdk.models;

/**
 * One factory per failure. Codes are stable and grouped by area: 1xxx setup and input, 2xxx
 * network, 3xxx location, 4xxx realtime, 5xxx trips, 9000 a caller's own message.
 */
public final class RoamErrors {

    /**
     * There are no instances; only the static factories are used.
     */
    private RoamErrors() {
    }

    /**
     * This is the one place where a code becomes the string RoamError carries. For example,
     * tripNotFound passes 5007, and getCode then returns "5007".
     */
    private static RoamError error(int code, String message) {
        return new RoamError(String.valueOf(code), message);
    }

    public static RoamError authError() {
        return error(1001, "Authentication failed");
    }

    public static RoamError invalidParameter() {
        return error(1002, "Invalid parameter");
    }

    public static RoamError userIdMissing() {
        return error(1003, "User id is missing");
    }

    public static RoamError oauthMissing() {
        return error(1004, "Auth token is missing");
    }

    public static RoamError nullTrackingMode() {
        return error(1005, "Tracking mode is null");
    }

    public static RoamError invalidDistance() {
        return error(1006, "Invalid distance");
    }

    public static RoamError jsonError() {
        return error(1007, "JSON error");
    }

    public static RoamError unknownError() {
        return error(1008, "Unknown error");
    }

    public static RoamError networkError() {
        return error(2001, "Network error");
    }

    public static RoamError networkUnavailable() {
        return error(2002, "Network unavailable");
    }

    public static RoamError locationDisabled() {
        return error(3001, "Location services are disabled");
    }

    public static RoamError locationPermissionDenied() {
        return error(3002, "Location permission denied");
    }

    public static RoamError locationPermissionGranted() {
        return error(3003, "Location permission granted");
    }

    public static RoamError locationNotFound() {
        return error(3004, "Location not found");
    }

    public static RoamError locationTimeout() {
        return error(3005, "Location request timed out");
    }

    public static RoamError mockLocationDetected() {
        return error(3006, "Mock location detected");
    }

    public static RoamError geofencingUnavailable() {
        return error(3007, "Geofencing unavailable");
    }

    public static RoamError awsPubSubDisabled() {
        return error(4001, "Pub/sub is disabled");
    }

    public static RoamError awsTrackingDisabled() {
        return error(4002, "Location tracking is disabled");
    }

    public static RoamError broadcastDisabled() {
        return error(4003, "Broadcast is disabled");
    }

    public static RoamError listenerNotEnabled() {
        return error(4004, "Listener not enabled");
    }

    public static RoamError publishFailed() {
        return error(4005, "Publish failed");
    }

    public static RoamError noSubscribedTrip() {
        return error(4006, "No trip subscribed");
    }

    public static RoamError tripAlreadySubscribed() {
        return error(4007, "Trip already subscribed");
    }

    /**
     * Codes 5001 to 5006 cover trip state conflicts, such as starting a trip twice. Codes 5007
     * onward cover lookup, saving, creation and sync failures.
     */
    public static RoamError tripAlreadyStarted() {
        return error(5001, "Trip already started");
    }

    public static RoamError tripAlreadyEnded() {
        return error(5002, "Trip already ended");
    }

    public static RoamError tripAlreadyPaused() {
        return error(5003, "Trip already paused");
    }

    public static RoamError tripAlreadyResumed() {
        return error(5004, "Trip already resumed");
    }

    public static RoamError tripNotStarted() {
        return error(5005, "Trip not started");
    }

    public static RoamError tripNotEnded() {
        return error(5006, "Trip not ended");
    }

    /**
     * EventRecorder.fetchTripStatus returns this when the stored state read for the id has an
     * empty trip id.
     */
    public static RoamError tripNotFound() {
        return error(5007, "Trip not found");
    }

    public static RoamError tripNotSaved() {
        return error(5008, "Trip not saved");
    }

    public static RoamError tripCreationFailed() {
        return error(5009, "Trip creation failed");
    }

    /**
     * The trip has nothing left to sync; the message names its stored sync status.
     */
    public static RoamError syncStatusError(String status) {
        // The status is joined with string concatenation, so a null status shows up as the text
        // "null" in the message.
        return error(5010, "Trip can't be synced, sync status: " + status);
    }

    /**
     * Every caller-supplied message shares code 9000, so the code alone can't tell these errors
     * apart; only the message can.
     */
    public static RoamError withMessage(String message) {
        return error(9000, message);
    }
}
