package com.valnetia.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.tracking.RoamLocationManager;

/**
 * Watches connectivity changes for RoamService and hands each one to
 * RoamLocationManager.onNetworkChanged, which connects the realtime client when online.
 */
public class BackgroundWatcher {
    private final Context context;
    private BroadcastReceiver receiver;

    public BackgroundWatcher(Context context) {
        this.context = context;
    }

    /* On a device the connectivity broadcast is sticky, so registering hands on the current state. */
    public void start() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        new RoamLocationManager(context).onNetworkChanged();
                    } catch (WrappedException ignored) {
                        // tracking stays as it was
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
