/*
 * Receives the single location fix requested for a start-type trip action. It passes the fix,
 * together with the action, trip id and description captured at construction, to the API's
 * trip-event handler. If that first fix fails, it asks once more at HIGH accuracy and hands itself
 * to StartTripFallbackCallback, which reads these same fields.
 */
package com.valnetia.sdk;

import android.location.Location;

import com.valnetia.sdk.callback.RoamLocationCallback;
import com.valnetia.sdk.callback.RoamStartTripCallback;
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;

class StartTripLocationCallback implements RoamLocationCallback {
    final RoamStartTripCallback callback;
    final TrackingFacade facade;
    final RoamTrackingMode.TripAction action;
    final String description;
    final String tripId;

    StartTripLocationCallback(
        final TrackingFacade facade,
        final RoamTrackingMode.TripAction action,
        final String tripId,
        final String description,
        final RoamStartTripCallback callback) {
        this.facade = facade;
        this.action = action;
        this.tripId = tripId;
        this.description = description;
        this.callback = callback;
    }

    @Override
    public void location(final Location location) {
        facade.api.handleTripEvent(action, tripId, description, location, callback);
    }

    @Override
    public void onFailure(RoamError error) {

        try {
            // A failed first fix leads to one retry at HIGH accuracy. The error passed in is not
            // forwarded, so the caller hears of a failure only if the retry fails or cannot be
            // requested.
            facade.locationManager.requestLocationWithAccuracy(
                RoamTrackingMode.DesiredAccuracy.HIGH,
                DistanceFilters.distanceFilter,
                new StartTripFallbackCallback(this)
            );
        } catch (WrappedException ex) {
            // If the retry request itself throws, the caller gets a generic unknown error, not the
            // location error.
            callback.onFailure(RoamErrors.unknownError());
        }
    }
}
