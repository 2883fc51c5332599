/*
 * Stand-in for part of the React Native bridge API (com.facebook.react). The served react-android
 * cannot run on a desktop JVM: its maps are backed by native libraries. This holds only the members
 * that the courier modules and their callers use; there is no JavaScript engine behind it.
 */
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A service that runs a JavaScript task; there is no JavaScript engine here to run one, so a started
 * task stays in the list of started tasks.
 */
public abstract class HeadlessJsTaskService extends Service {
    private final List<HeadlessJsTaskConfig> startedTasks = new ArrayList<>();

    protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

    protected void startTask(HeadlessJsTaskConfig taskConfig) {
        startedTasks.add(taskConfig);
    }

    public List<HeadlessJsTaskConfig> getStartedTasks() {
        return startedTasks;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
