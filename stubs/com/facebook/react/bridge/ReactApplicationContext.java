/*
 * Stand-in for part of the React Native bridge API (com.facebook.react). The served react-android
 * cannot run on a desktop JVM: its maps are backed by native libraries. This holds only the members
 * that the courier modules and their callers use; there is no JavaScript engine behind it.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/** The application's context as the bridge hands it to modules, with the activity in front. */
public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    /** The host calls this when an activity of the app comes to the front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
