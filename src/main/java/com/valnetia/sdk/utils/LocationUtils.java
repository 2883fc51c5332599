/*
 * Wraps Android permission, settings and system-service checks used around location tracking. The
 * has methods read granted permissions, the request methods open system dialogs or settings
 * screens whose results return to the activity under Roam's request codes, and the is methods read
 * device state at call time. handleLocationDisabled is the method that acts on a check: it
 * broadcasts a location-disabled error through RoamLocationManager.
 */
package com.valnetia.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valnetia.sdk.Roam;
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.tracking.RoamLocationManager;

/**
 * Device checks and requests around location: permissions, location services, Play services and
 * the device states sent with a location.
 */
public final class LocationUtils {

    private LocationUtils() {
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocation(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /* Fine or coarse location. */
    public static boolean hasLocationPermission(Context context) {
        return hasFineLocation(context) || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /* Before Android 10 background access comes with the foreground permission. */
    public static boolean hasBackgroundLocation(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static void requestLocationPermission(Activity activity) {
        // Fine and coarse are asked for together; a user who grants only coarse passes
        // hasLocationPermission but not hasFineLocation.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, Roam.REQUEST_CODE_LOCATION_PERMISSION);
    }

    public static void requestBackgroundLocationPermission(Activity activity) {
        // Below Android 10 nothing is requested and no result arrives, which matches
        // hasBackgroundLocation reporting true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    Roam.REQUEST_CODE_BACKGROUND_LOCATION_PERMISSION);
        }
    }

    /* Opens the location settings; the result comes back under REQUEST_CODE_LOCATION_ENABLED. */
    public static void requestLocationServices(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                Roam.REQUEST_CODE_LOCATION_ENABLED);
    }

    /* Asks the user to exempt the app from battery optimization. */
    public static void disableBatteryOptimization(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
        // Needed because the context may not be an activity, and starting an activity from another
        // context without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /* True until the app is exempted from battery optimization (there is none before Android 6). */
    public static boolean isBatteryOptimizationEnabled(Context context) {
        // Below Android 6 the version test fails first, so the PowerManager call, which needs API
        // 23, is never made.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !((PowerManager) context.getSystemService(
                Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isLocationEnabled(Context context) {
        // True when any location source is on, whereas isGpsEnabled checks only the GPS provider,
        // so network location can be on while GPS is off.
        return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public static boolean isGpsEnabled(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /* Tells the app when location services have been turned off. */
    public static void handleLocationDisabled(Context context) {
        if (!isLocationEnabled(context)) {
            try {
                // With a null location and activity and a non-null error, broadcastLocation sends
                // only the error and the package name.
                new RoamLocationManager(context).broadcastLocation(null, null, RoamErrors.locationDisabled());
            } catch (WrappedException ignored) {
                // the broadcast could not be sent
            }
        }
    }

    /* False without Play services, and when the app does not declare their version. */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Any result other than SUCCESS, such as an update being required, counts as
            // unavailable.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isMockLocation(Context context, Location location) {
        // Only the location's own mock flag is read; the context is not used.
        return location.isFromMockProvider();
    }

    public static boolean isVerticalAccuracySupported() {
        // Location carries a vertical accuracy only from Android 8 (API 26).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, meaning off; any non-zero value means on.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isBatterySaverOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }
}
