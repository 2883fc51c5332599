package com.valnetia.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.valnetia.sdk.callback.RoamActiveTripsCallback;
import com.valnetia.sdk.callback.RoamCreateTripCallback;
import com.valnetia.sdk.callback.RoamDeleteTripCallback;
import com.valnetia.sdk.callback.RoamIsSyncTripCallback;
import com.valnetia.sdk.callback.RoamStartTripCallback;
import com.valnetia.sdk.callback.RoamSyncTripCallback;
import com.valnetia.sdk.callback.RoamTripCallback;
import com.valnetia.sdk.callback.RoamTripDetailCallback;
import com.valnetia.sdk.callback.RoamTripStatusCallback;
import com.valnetia.sdk.callback.RoamTripSummaryCallback;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamTrip;
import com.valnetia.sdk.models.RoamTripStatus;
import com.valnetia.sdk.models.createtrip.RoamCreateTrip;
import com.valnetia.sdk.models.gettrip.Events;
import com.valnetia.sdk.models.gettrip.RoamTripDetail;
import com.valnetia.sdk.models.tripsummary.RoamTripSummary;
import com.valnetia.sdk.offline.TripEventCache;
import com.valnetia.sdk.settings.TrackingSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A signed-in user with a GPS fix, and one reply holder for every trip callback. */
public abstract class TripTestBase extends SdkTestBase {

    /** Initializes the SDK, creates a user on the service and puts a GPS fix on the device. */
    protected void signIn() {
        initialize();
        createUser();
        assertNotNull(TrackingSettings.getInstance(app).getUserId());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fixAt(52.52);
    }

    /** Makes a GPS fix at this latitude (on one meridian) the device's last known location. */
    protected Location fixAt(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(13.405);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return fix;
    }

    /** A local trip, created through Roam.createTrip offline. */
    protected String localTrip() {
        Reply created = new Reply();
        Roam.createTrip(null, null, true, null, created);
        return ((RoamCreateTrip) created.value).getId();
    }

    /** The types of the events cached for a local trip, in order. */
    protected List<String> eventTypes(String tripId) {
        List<String> types = new ArrayList<>();
        for (Events event : TripEventCache.getInstance(app).getEventsForTrip(tripId)) {
            types.add(event.getEvent_type());
        }
        return types;
    }

    /** Runs one trip call and waits for its reply. */
    protected static Reply run(Consumer<Reply> call) {
        Reply reply = new Reply();
        call.accept(reply);
        await(reply::done);
        return reply;
    }

    /** Records the first success value or error that any trip callback reports. */
    protected static class Reply implements RoamTripCallback, RoamStartTripCallback, RoamCreateTripCallback,
            RoamDeleteTripCallback, RoamActiveTripsCallback, RoamTripStatusCallback, RoamTripSummaryCallback,
            RoamTripDetailCallback, RoamSyncTripCallback, RoamIsSyncTripCallback {
        Object value;
        RoamCreateTrip created;
        RoamError error;

        boolean done() {
            return value != null || error != null;
        }

        String code() {
            return error == null ? null : error.getCode();
        }

        private void set(Object value) {
            if (!done()) {
                this.value = value;
            }
        }

        public void onSuccess(String message) { set(message); }
        public void onSuccess(RoamCreateTrip trip) { set(trip); }
        public void onSuccess(RoamTrip trips) { set(trips); }
        public void onSuccess(RoamTripStatus status) { set(status); }
        public void onSuccess(RoamTripSummary summary) { set(summary); }
        public void onSuccess(RoamTripDetail detail) { set(detail); }
        public void onSuccess(boolean synced) { set(synced); }
        public void onCreateTripSuccess(RoamCreateTrip trip) { created = trip; }

        public void onFailure(RoamError error) {
            if (!done()) {
                this.error = error;
            }
        }
    }
}
