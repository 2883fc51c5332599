/*
 * Base broadcast receiver that unpacks broadcasts with the com.valnetia.android.RECEIVED action
 * and hands their contents to overridable callbacks, which do nothing by default. One intent can
 * carry several parts: a tracked location with activity, a current location, a JSON event list, a
 * JSON user location, a trip status and an error, and each part present triggers its callback in
 * that order. Location callbacks also update the location counter and metadata held in
 * TrackingSettings. Any exception during handling is swallowed, so the remaining parts of that
 * intent are skipped.
 */
package com.valnetia.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.gson.Gson;
import com.valnetia.sdk.utils.DateUtils;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamLocation;
import com.valnetia.sdk.models.RoamLocationReceived;
import com.valnetia.sdk.models.TripStatusListener;
import com.valnetia.sdk.models.events.RoamEvent;
import com.valnetia.sdk.models.events.RoamEvents;
import com.valnetia.sdk.settings.TrackingSettings;

import org.json.JSONObject;

/**
 * <b>RoamReceiver</b>
 * <p>
 * Responsable to handle the callbacks
 * <ul>
 *     <li>onLocationUpdated</li>
 *     <li>onLocationReceived</li>
 *     <li>onEventReceived</li>
 *     <li>onError</li>
 * </ul>
 * </p>
 */
public class RoamReceiver extends BroadcastReceiver {
    /**
     * Kept across broadcasts: when neither metadata source applies, the last parsed metadata is
     * reused for the next location.
     */
    private JSONObject metadata;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only broadcasts whose packageName extra matches this app are handled; a null action
            // or missing extras throws and is swallowed by the outer catch.
            if (intent != null && intent.getAction().equals("com.valnetia.android.RECEIVED") && context.getPackageName().equals(intent.getExtras().getString("packageName"))) {
                TrackingSettings settings = TrackingSettings.getInstance(context);
                RoamError error = (RoamError) intent.getExtras().getSerializable("error");
                Location location = intent.getExtras().getParcelable("location");
                String activity = intent.getExtras().getString("activity");
                if (location != null && activity != null) {
                    // Tracked locations are passed on only when location subscription is on.
                    if (settings.isSubscribeLocation()) {
                        // The counter advances here only when this app is not a location
                        // publisher; the start timestamp is set on the first counted fix.
                        if (!settings.isLocationPublisher()) {
                            if (settings.getLocationCountStartedAt() == null)
                                settings.setLocationCountStartedAt(DateUtils.getCurrentTimestamp());
                            settings.setLocationCount(settings.getLocationCount() + 1);
                        }

                        // One-shot current metadata wins and is used up by clearing its flag;
                        // otherwise published metadata, if present, is parsed.
                        if (settings.isCurrentMetadataReceiveStatus()) {
                            metadata = new JSONObject(settings.getCurrentMetadata());
                            settings.setCurrentMetadataReceiveStatus(false);
                        } else if (settings.getMetadataPublished() != null)
                            metadata = new JSONObject(settings.getMetadataPublished());
                        onLocationUpdated(context, new RoamLocation(settings.getUserId(), location, activity, DateUtils.getCurrentTimestamp(), DateUtils.localTimestamp(), metadata));

                    }
                }

                // A current location is counted whatever the subscription or publisher settings,
                // and is passed with no user id or activity.
                Location currentLocation = intent.getExtras().getParcelable("com.valnetia.current.LOCATION");
                if (currentLocation != null) {
                    if (settings.getLocationCountStartedAt() == null)
                        settings.setLocationCountStartedAt(DateUtils.getCurrentTimestamp());
                    settings.setLocationCount(settings.getLocationCount() + 1);

                    if (settings.isCurrentMetadataReceiveStatus()) {
                        metadata = new JSONObject(settings.getCurrentMetadata());
                        settings.setCurrentMetadataReceiveStatus(false);
                    } else if (settings.getMetadataPublished() != null)
                        metadata = new JSONObject(settings.getMetadataPublished());
                    onLocationUpdated(context, new RoamLocation(null, currentLocation, null, DateUtils.getCurrentTimestamp(), DateUtils.localTimestamp(), metadata));
                }
                Gson gson = new Gson();
                // Only the first event in the parsed list is delivered; an empty list delivers
                // nothing.
                String events = intent.getExtras().getString("com.valnetia.android.EVENTS",null);
                if (events != null) {
                    RoamEvents roamEvents = gson.fromJson(events, RoamEvents.class);
                    if (roamEvents != null)
                        if (roamEvents.getEvents().size() > 0)
                            onEventReceived(context, roamEvents.getEvents().get(0));

                }
                String userEvents = intent.getExtras().getString("com.valnetia.android.USER.LOCATION",null);
                if (userEvents != null) {

                    RoamLocationReceived receivedLocation = gson.fromJson(userEvents, RoamLocationReceived.class);
                    if (receivedLocation != null)
                        onLocationReceived(context, receivedLocation);
                }
                TripStatusListener tripStatusListener = (TripStatusListener) intent.getExtras().getSerializable("com.valnetia.android.USER.TRIPS");
                if(tripStatusListener!=null)
                    onReceiveTripStatus(context,tripStatusListener);

                // The error is dispatched last, after any location, event or trip status in the
                // same intent.
                if (error != null) {
                    onError(context, error);
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * onLocationUpdated trigger when the location is found
     * */
    public void onLocationUpdated(Context context, RoamLocation location) {

    }
    /**
     * onLocationReceived triggered when a user location is received
     * */

    public void onLocationReceived(Context context, RoamLocationReceived location) {

    }
    /**
     * onEventReceived triggered when an event is received
     * */
    public void onEventReceived(Context context, RoamEvent event) {

    }

    /**
     * onError triggered when an error is received
     * */
    public void onError(Context context, RoamError error) {

    }
    /**
     * onReceiveTripStatus callback for trip status updates
     * */
    public void onReceiveTripStatus(Context context,TripStatusListener listener){

    }
}
