package com.valnetia.sdk.device;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.service.RoamService;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.tracking.RoamLocationManager;

/**
 * Tracks foreground and background from the count of activities started but not yet stopped. Only
 * the start and stop callbacks do anything.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private int activityCount = 0;
    private TrackingSettings settings;
    private RoamLocationManager tracker;
    private Context context;

    public LifecycleTracker(Context context, TrackingSettings settings, RoamLocationManager tracker) {
        this.context = context;
        this.settings = settings;
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

        try {

            // Going from 0 to 1 means the app came to the foreground. Later starts only raise the
            // count, which is raised before the work below so that a failure there can't skip it.
            if (activityCount++ == 0) {

                // The service is started only once a user id is stored.
                if (!TextUtils.isEmpty(settings.getUserId())) {

                    Intent roam_service = new Intent(context, RoamService.class);

                    context.startService(roam_service);
                }

                // Record the current battery state
                DeviceInfo.reportBatteryState(context);

                // Mark the app as in foreground
                settings.setAppState("F");

                // App state "F" is stored before tracking is updated.
                tracker.updateTracking();

                tracker.flushIfIdle();
            }

        } catch (WrappedException e) {

            // just ignore
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

        try {

            activityCount--;

            // Going from 1 to 0 means the last started activity has stopped. "B" is stored before
            // tracking is updated.
            if (activityCount == 0) {

                // Mark the app as in background
                settings.setAppState("B");

                tracker.updateTracking();
            }

        } catch (WrappedException e) {

            // just ignore
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


}
