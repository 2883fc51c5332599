/*
 * Checks LocationCheckerModule against providers set on the LocationManager shadow. With GPS on,
 * it resolves a map with available true. With both providers off, it rejects, shows a toast and
 * opens the location source settings from the resumed MainActivity.
 */
package com.fentero.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.fentero.courier.LocationChecker.LocationCheckerModule;
import com.fentero.courier.LocationChecker.LocationCheckerPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationCheckerModuleTest {
    private LocationManager locationManager;
    private MainActivity activity;
    private LocationCheckerModule module;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A set-up MainActivity is resumed into the context so the module has an activity to start
        // settings from.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.onHostResume(activity);
        // Takes the first module that LocationCheckerPackage creates, so the package must list
        // this module first.
        module = (LocationCheckerModule) new LocationCheckerPackage().createNativeModules(reactContext).get(0);
    }

    @Test
    public void resolvesAvailableWithGpsOn() {
        // GPS alone is enough; the network provider is off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        RecordingPromise promise = new RecordingPromise();

        module.checkIsLocationEnabled(promise);

        assertTrue(((ReadableMap) promise.resolved).getBoolean("available"));
    }

    @Test
    public void withBothProvidersOffShowsToastOpensSettingsAndRejects() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        RecordingPromise promise = new RecordingPromise();

        module.checkIsLocationEnabled(promise);

        // Rejected with code 100, and never resolved as well.
        assertEquals("100", promise.rejectedCode);
        assertNull(promise.resolved);
        // The toast is matched only on its opening words.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No Location access"));
        // The settings screen is read from the activity shadow, so it must be launched from the
        // current activity rather than the application.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
