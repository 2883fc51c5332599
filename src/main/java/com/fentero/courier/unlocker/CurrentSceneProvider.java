/*
 * Keeps one activity in a static field shared by the native modules; it is null until
 * setCurrentActivity is called.
 */
package com.fentero.courier.unlocker;

import android.app.Activity;

public class CurrentSceneProvider {
    public static Activity currentActivity;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}
