/*
 * Builds the five native modules the app registers besides LocationChecker, each bound to the
 * React context it is given, and supplies no view managers.
 */
package com.fentero.courier;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.fentero.courier.BackgroundMode.BackgroundModeModule;
import com.fentero.courier.Diagnostics.DiagnosticsModule;
import com.fentero.courier.Loggy.LoggyModule;
import com.fentero.courier.bringtofront.BringToFrontModule;
import com.fentero.courier.unlocker.UnlockerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers the app's other native modules with React Native. It supplies no view managers.
 */
public class CourierPackage implements ReactPackage {
    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // A new list is built on every call, so each call yields fresh module instances. All five
        // share the single reactContext passed in.
        List<NativeModule> nativeModules = new ArrayList<>();
        nativeModules.add(new BackgroundModeModule(reactContext));
        nativeModules.add(new DiagnosticsModule(reactContext));
        nativeModules.add(new LoggyModule(reactContext));
        nativeModules.add(new BringToFrontModule(reactContext));
        nativeModules.add(new UnlockerModule(reactContext));

        return nativeModules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // An empty immutable list: this package adds no native views.
        return Collections.emptyList();
    }
}
