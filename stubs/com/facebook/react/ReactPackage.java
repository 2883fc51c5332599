/*
 * Stand-in for part of the React Native bridge API (com.facebook.react). The served react-android
 * cannot run on a desktop JVM: its maps are backed by native libraries. This holds only the members
 * that the courier modules and their callers use; there is no JavaScript engine behind it.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
