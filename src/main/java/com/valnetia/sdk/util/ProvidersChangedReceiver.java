package com.valnetia.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnetia.sdk.utils.LocationUtils;

/**
 * Registered by RoamLocationService while it tracks: tells the app when location services are
 * turned off.
 */
public class ProvidersChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationUtils.handleLocationDisabled(context);
    }
}
