/*
 * Robolectric tests of the Roam SDK's device checks. Each test changes shadowed system state, then
 * asserts what the static Roam calls report or which intent or permission request they issue; that
 * state covers permissions, the location manager, the power manager and a sticky battery
 * broadcast. Every test except the request test calls initialize first. The logging test reads
 * back the file that exportToFile writes into the app's files directory.
 */
package com.valnetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.valnetia.sdk.settings.TrackingSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DeviceChecksTest extends SdkTestBase {

    @Test
    public void checksReadTheDevicesLocationStateAndPermissions() {
        initialize();
        // Right after initialize both checks pass, so both permissions are granted at this point;
        // the denials below then turn them off one at a time.
        assertTrue(Roam.checkLocationPermission());
        assertTrue(Roam.checkBackgroundLocationPermission());
        // Denying only the background permission turns that check false. The fine-location check
        // is asserted again only after its own denial.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertFalse(Roam.checkBackgroundLocationPermission());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(Roam.checkLocationPermission());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The check follows the location manager's master switch. It is tested in both directions,
        // so a constant result would fail.
        shadowOf(locationManager).setLocationEnabled(true);
        assertTrue(Roam.checkLocationServices());
        shadowOf(locationManager).setLocationEnabled(false);
        assertFalse(Roam.checkLocationServices());
    }

    @Test
    public void requestsGoThroughTheActivityWithTheSdksRequestCodes() {
        // This test runs without initialize. The shadow activity records each permission request
        // and each intent started for a result, along with its request code.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        Roam.requestLocationPermission(activity);
        assertEquals(Roam.REQUEST_CODE_LOCATION_PERMISSION, shadow.getLastRequestedPermission().requestCode);
        Roam.requestBackgroundLocationPermission(activity);
        assertEquals(Roam.REQUEST_CODE_BACKGROUND_LOCATION_PERMISSION, shadow.getLastRequestedPermission().requestCode);
        // The background request must put the background permission first in its array, not fine
        // location again.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        Roam.requestLocationServices(activity);
        // Location services are requested by opening the system location settings screen for a
        // result, so the activity can match REQUEST_CODE_LOCATION_ENABLED when it returns.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Roam.REQUEST_CODE_LOCATION_ENABLED, settings.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
    }

    @Test
    public void batteryOptimizationIsReportedAndTheExemptionAsked() {
        initialize();
        // A fresh shadow PowerManager does not list the app as ignoring optimizations, so
        // optimization reads as enabled.
        assertTrue(Roam.isBatteryOptimizationEnabled());

        // The exemption request is started from the application context. Its data must name this
        // package with the package: scheme.
        Roam.disableBatteryOptimization();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());

        // Granting the exemption in the shadow flips the report, so the check reads PowerManager
        // each time it is called.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertFalse(Roam.isBatteryOptimizationEnabled());
    }

    @Test
    public void loggedLinesAreExportedToAFileOnlyWhileLoggingIsOn() throws Exception {
        initialize();
        // Logging is on only around startTracking. The start line is therefore written, and the
        // stop line, which comes after logger(false), must be absent.
        Roam.logger(true);
        Roam.startTracking(RoamTrackingMode.ACTIVE);
        Roam.logger(false);
        Roam.stopTracking();

        Roam.exportToFile();

        // exportToFile writes tracking_log.txt under getFilesDir, and the test reads it back as
        // UTF-8.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "tracking_log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Tracking Started"));
        assertFalse(log.contains("Tracking stopped"));
    }

    @Test
    public void aDischargingBatteryIsStoredAsUnplugged() {
        initialize();
        // The broadcast is sticky, so it can be read after it was sent. Setting up an activity
        // afterwards makes the SDK store a discharging status as unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));

        Robolectric.buildActivity(Activity.class).setup();

        assertEquals("unplugged", TrackingSettings.getInstance(app).getBatteryStatus());
    }
}
