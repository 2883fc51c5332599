/*
 * Defines a broadcast receiver that obtains the shared EventEmitter instance when it is created;
 * its onReceive handler takes no action on incoming intents.
 */
package com.fentero.courier.locationenabled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentero.courier.BackgroundGeolocation.EventEmitter;

public class LocationReceiver extends BroadcastReceiver {

    private EventEmitter eventEmitter = EventEmitter.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
