/*
 * Receives the one location fix requested by updateTrip and sends it, together with the stored
 * action, trip id and description, through the API's callback-based trip-event handler. If the
 * first fix fails, a single HIGH-accuracy retry is requested, with TripFallbackCallback reading
 * this object's fields to finish the event.
 */
package com.valnetia.sdk;

import android.location.Location;

import com.valnetia.sdk.callback.RoamLocationCallback;
import com.valnetia.sdk.callback.RoamTripCallback;
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.DistanceFilters;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;

class TripLocationCallback implements RoamLocationCallback {
    final RoamTripCallback callback;
    final TrackingFacade facade;
    final RoamTrackingMode.TripAction action;
    final String description;
    final String tripId;

    TripLocationCallback(
        final TrackingFacade facade,
        final RoamTrackingMode.TripAction action,
        final String tripId,
        final String description,
        final RoamTripCallback callback
    ) {
        this.facade = facade;
        this.action = action;
        this.tripId = tripId;
        this.description = description;
        this.callback = callback;
    }

    @Override
    public void location(final Location location) {
        facade.api.handleTripEventWithCallback(action, tripId, description, location, callback);
    }

    @Override
    public void onFailure(RoamError error) {
        try {
            // A failed first fix is retried once at HIGH accuracy. The incoming error is not
            // passed on, so the caller sees a failure only if the retry also fails or cannot be
            // requested.
            facade.locationManager.requestLocationWithAccuracy(
                RoamTrackingMode.DesiredAccuracy.HIGH,
                DistanceFilters.distanceFilter,
                new TripFallbackCallback(this)
            );
        } catch (WrappedException ex) {
            // If the retry request throws, the caller receives a generic unknown error instead of
            // the location error.
            callback.onFailure(RoamErrors.unknownError());
        }
    }
}
