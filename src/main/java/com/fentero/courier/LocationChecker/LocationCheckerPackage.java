/*
 * Registers LocationCheckerModule with React Native so that JavaScript can reach it, and adds no
 * view managers.
 */
package com.fentero.courier.LocationChecker;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class LocationCheckerPackage implements ReactPackage {
    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // A new module instance is built for each React context passed in.
        List<NativeModule> nativeModules = new ArrayList<>();
        nativeModules.add(new LocationCheckerModule(reactContext));

        return nativeModules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // No native UI components are provided, so an empty immutable list is returned.
        return Collections.emptyList();
    }
}
