/*
 * Reacts to system broadcasts, each with a new RoamLocationManager. On boot completion it
 * refreshes tracking, on a location-provider change it rechecks GPS state, and on the geofence
 * action string it passes the intent to GeofenceManager.
 */
package com.valnetia.sdk.core.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.valnetia.sdk.tracking.GeofenceManager;
import com.valnetia.sdk.tracking.RoamLocationManager;

public class BootEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception is swallowed, so none escapes onReceive. This includes the
        // NullPointerException from switching on a null action. Actions that match no case do
        // nothing.
        try{
            RoamLocationManager locationManager = new RoamLocationManager(context);

            switch(intent.getAction()){
                case Intent.ACTION_BOOT_COMPLETED:
                    locationManager.updateTracking();
                    break;

                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    locationManager.checkGpsState();
                    break;

                case "dev.roam.sdk.RoamReceiver.GEOFENCE":
                    GeofenceManager.getInstance(context).handleGeofenceEvent(intent);
                    break;
            }
        }catch(Exception e){

        }

    }
}
