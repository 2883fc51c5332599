/*
 * Stand-in for part of the React Native bridge API (com.facebook.react). The served react-android
 * cannot run on a desktop JVM: its maps are backed by native libraries. This holds only the members
 * that the courier modules and their callers use; there is no JavaScript engine behind it.
 */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
