/*
 * Exposes to JavaScript, as "BackgroundMode", calls that start and stop the BackgroundMode
 * headless-task service. The intent from the last start is kept so that stop targets the same
 * service.
 */
package com.fentero.courier.BackgroundMode;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BackgroundModeModule extends ReactContextBaseJavaModule {
    private Intent intent;

    public BackgroundModeModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "BackgroundMode";
    }

    @ReactMethod
    public void enableBackgroundMode() {
        intent = new Intent(getReactApplicationContext(), BackgroundMode.class);
        if (this.getReactApplicationContext() != null) {
            this.getReactApplicationContext().startService(intent);
        }
    }

    @ReactMethod
    public void disableBackgroundMode() {
        // Does nothing if enable has never been called, because no intent is stored yet.
        if(this.getReactApplicationContext() != null && intent != null) {
            this.getReactApplicationContext().stopService(intent);
        }
    }
}
