/*
 * Exposes to JavaScript, as BringToFront, a method that restarts the app's current activity class,
 * taken from CurrentSceneProvider, to bring it to the foreground.
 */
package com.fentero.courier.bringtofront;

import android.content.ComponentName;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.fentero.courier.unlocker.CurrentSceneProvider;

public class BringToFrontModule extends ReactContextBaseJavaModule {

    public BringToFrontModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void bringToFront () {
        Intent it = new Intent("intent.my.action");
        it.setComponent(new ComponentName(getReactApplicationContext().getPackageName(), CurrentSceneProvider.getCurrentActivity().getClass().getName()));
        // NEW_TASK is required because the intent is started from the application context rather
        // than an activity. CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of
        // stacking a new one.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getReactApplicationContext().startActivity(it);
    }

    @Override
    public String getName() {
        return "BringToFront";
    }
}
