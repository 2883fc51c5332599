/*
 * Started Android service that keeps a RoamLocationManager listening and a BackgroundWatcher
 * running while the service lives. onCreate starts both and onDestroy stops each one that exists,
 * and any WrappedException from either step is swallowed.
 */
package com.valnetia.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.util.BackgroundWatcher;
import com.valnetia.sdk.tracking.RoamLocationManager;

/**
 * <b>RoamService</b>
 * <p>
 * Service that runs the location manager and the background watcher
 * </p>
 */
public class RoamService extends Service {

    private RoamLocationManager locationManager;
    private BackgroundWatcher watcher;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            this.watcher = new BackgroundWatcher(this);
            this.locationManager = new RoamLocationManager(this);
            // Listening starts before the watcher; if it throws, the watcher is never started.
            this.locationManager.startListening();
            this.watcher.start();
        } catch (WrappedException e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (this.watcher != null)
                this.watcher.stop();
            if (this.locationManager != null)
                this.locationManager.stopListening();
        } catch (WrappedException e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after the process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
