/*
 * Stand-in for part of the React Native bridge API (com.facebook.react). The served react-android
 * cannot run on a desktop JVM: its maps are backed by native libraries. This holds only the members
 * that the courier modules and their callers use; there is no JavaScript engine behind it.
 */
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/** Which JavaScript task to run, with its data, timeout and whether it may run in the foreground. */
public class HeadlessJsTaskConfig {
    private final String taskKey;
    private final WritableMap data;
    private final long timeout;
    private final boolean allowedInForeground;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        this.taskKey = taskKey;
        this.data = data;
        this.timeout = timeout;
        this.allowedInForeground = allowedInForeground;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public WritableMap getData() {
        return data;
    }

    public boolean isAllowedInForeground() {
        return allowedInForeground;
    }
}
