/*
 * Runs each of the courier app's native modules once and prints what comes back, with Robolectric
 * as the host. MainActivity is set up first, so it has recorded itself as the current activity
 * before any module acts on it. Modules from both packages are gathered into one map keyed by
 * getName. Each call's result then shows up as a printed line, either through its own labelled
 * Promise or as a shadow record of a started service, a stopped service or a started activity.
 */
package com.fentero.courier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.fentero.courier.BackgroundMode.BackgroundModeModule;
import com.fentero.courier.Diagnostics.DiagnosticsModule;
import com.fentero.courier.LocationChecker.LocationCheckerModule;
import com.fentero.courier.LocationChecker.LocationCheckerPackage;
import com.fentero.courier.Loggy.LoggyModule;
import com.fentero.courier.bringtofront.BringToFrontModule;
import com.fentero.courier.unlocker.UnlockerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Does React Native's part for the courier app's native modules: with MainActivity running, it
 * creates the registered packages' modules for the app's context, calls their methods as the
 * JavaScript side would and prints what each promise resolves or rejects.
 */
@RunWith(RobolectricTestRunner.class)
public class CourierExample {

    /**
     * Each call gets a Promise labelled with the call's name, so every printed line shows which
     * method answered. Only resolve and the reject overload that takes a code and a message print
     * anything.
     */
    private static Promise printing(final String call) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(call + " resolved " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println(call + " rejected " + code + " " + message);
            }
        };
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs MainActivity through create, start and resume, so its onCreate has already
        // stored it before BringToFront or Unlocker run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // Gives the React context this activity as its host before any module is created.
        reactContext.onHostResume(activity);
        // Keyed by getName, so a module from CourierPackage with the same name as a
        // LocationChecker module would replace it.
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new LocationCheckerPackage().createNativeModules(reactContext)) {
            modules.put(module.getName(), module);
        }
        for (NativeModule module : new CourierPackage().createNativeModules(reactContext)) {
            modules.put(module.getName(), module);
        }
        System.out.println("modules: " + modules.keySet());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is switched on in the shadow LocationManager before the check, so the
        // check runs against an enabled provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((LocationCheckerModule) modules.get("LocationChecker")).checkIsLocationEnabled(printing("LocationChecker.checkIsLocationEnabled"));

        DiagnosticsModule diagnostics = (DiagnosticsModule) modules.get("Diagnostics");
        diagnostics.getNetworkInfo(printing("Diagnostics.getNetworkInfo"));
        diagnostics.getLocationAccuracy(printing("Diagnostics.getLocationAccuracy"));
        diagnostics.ping(printing("Diagnostics.ping"));

        LoggyModule loggy = (LoggyModule) modules.get("Loggy");
        // insertPage receives a map with two string keys, page and created_at, and
        // checkTruncatePages runs right after it.
        WritableMap page = Arguments.createMap();
        page.putString("page", "orders");
        page.putString("created_at", "2026-12-16 10:00");
        loggy.insertPage(page);
        loggy.checkTruncatePages();
        System.out.println("Loggy.insertPage done");

        BackgroundModeModule backgroundMode = (BackgroundModeModule) modules.get("BackgroundMode");
        backgroundMode.enableBackgroundMode();
        // getNextStartedService takes the oldest start intent that has not yet been read and
        // consumes it. If nothing was started it returns null, and getComponent then throws.
        System.out.println("BackgroundMode.enableBackgroundMode started " + shadowOf(app).getNextStartedService().getComponent().getShortClassName());
        backgroundMode.disableBackgroundMode();
        System.out.println("BackgroundMode.disableBackgroundMode stopped " + shadowOf(app).getNextStoppedService().getComponent().getShortClassName());

        ((BringToFrontModule) modules.get("BringToFront")).bringToFront();
        // Reads the activity intent that bringToFront started, through the same consuming queue
        // that the shadow keeps for activities.
        System.out.println("BringToFront.bringToFront started " + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());

        ((UnlockerModule) modules.get("Unlocker")).unlockScreen();
        // Runs everything queued on the main looper, so any window change that unlockScreen posted
        // there is applied before the flags are read.
        ShadowLooper.idleMainLooper();
        System.out.println("Unlocker.unlockScreen window flags " + Integer.toHexString(activity.getWindow().getAttributes().flags));
    }
}
