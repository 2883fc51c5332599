/*
 * Runs a React Native headless JavaScript task named "HeadlessTask" as an Android service and
 * passes the start intent's extras to JavaScript as the task data. When a task config is built,
 * the service first promotes itself to the foreground on Android O and later. It does this by
 * creating a silent notification channel and posting an ongoing notification, then it starts the
 * task.
 */
package com.fentero.courier.BackgroundMode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.fentero.courier.R;

import javax.annotation.Nullable;

public class BackgroundMode extends HeadlessJsTaskService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig headlessJsTaskConfig = this.getTaskConfig(intent);
        if(headlessJsTaskConfig != null) {
            // On O and later the foreground notification is posted first; the JS task is started
            // on every version.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startMyOwnForeground();
            }
            this.startTask(headlessJsTaskConfig);
            // If the process is killed, START_REDELIVER_INTENT makes the system restart the
            // service with this same intent, so the task runs again with its original extras.
            return Service.START_REDELIVER_INTENT;
        }

        // START_NOT_STICKY lets the system drop the service without restarting it.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle bundle = intent.getExtras();
        // With no extras, the task receives null data rather than an empty map.
        WritableMap writableMap = bundle != null ? Arguments.fromBundle(bundle) : null;
        // A timeout of 0 puts no time limit on the task, and true lets it run while the app is in
        // the foreground.
        return new HeadlessJsTaskConfig(
                "HeadlessTask",
                writableMap,
                0,
                true
        );
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String channelId = "com.alopeyk.courier";
        String channelName = "BackgroundMode Service";
        // IMPORTANCE_NONE makes a channel whose notifications make no sound and do not appear in
        // the shade.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("درخواست فعال")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Notification id 2 is used; startForeground keeps the service running as a foreground
        // service while this notification stays posted.
        startForeground(2, notification);
    }
}
