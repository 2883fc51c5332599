/*
 * Collects device details for tracking: static reads of the platform's Build version, brand,
 * display and model fields, plus battery figures taken from the system's battery broadcast.
 * reportBatteryState fetches that broadcast, turns it into a status word and a percentage through
 * getBatteryStatus and getBatteryLevel, and stores both in TrackingSettings. Any exception in that
 * path is swallowed, so callers never see a battery failure.
 */
package com.valnetia.sdk.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.valnetia.sdk.settings.TrackingSettings;

public final class DeviceInfo {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSdkVersionCode() {
        // SDK_INT is an int, so it is turned into its decimal text, for example 33 becomes "33".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getSdkVersionName() {
        return "0.0.8";
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getBuildDisplay() {
        return Build.DISPLAY;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    // Get the current battery percentage
    public static int getBatteryLevel(Intent batteryStatus) {

        // Holds the default of 0, which is returned when the extras are missing or invalid.
        int batteryLevel = 0;

        boolean isPresent = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (isPresent) {

            // Scales the raw level to a percentage with integer division, for example level 45 of
            // scale 50 gives 4500 / 50 = 90, and level 1 of scale 3 gives 33. A missing level (-1)
            // or a scale of 0 gives 0, which also avoids a division by zero.
            batteryLevel = (level >= 0 && scale > 0) ? (level * 100) / scale : 0;

        } else {

            // The system reports there is no battery present,
            // default to 5 percent
            batteryLevel = 5;

        }

        return batteryLevel;
    }

    /**
     * Discharging and not charging map to "unplugged"; unknown and absent statuses map to
     * "unknown".
     */
    public static String getBatteryStatus(Intent intent) {

        String batteryStatus = "unknown";

        // Get the status of the battery
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        switch (status) {

            case BatteryManager.BATTERY_STATUS_CHARGING:

                batteryStatus = "charging";

                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:

                batteryStatus = "unplugged";

                break;

            case BatteryManager.BATTERY_STATUS_FULL:

                batteryStatus = "full";

                break;

            default:

                batteryStatus = "unknown";

                break;
        }

        return batteryStatus;
    }

    public static void reportBatteryState(Context context) {

        try {

            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            // Registering a null receiver does not subscribe to anything; it only returns the
            // current sticky battery broadcast, which carries the extras read below.
            Intent i = context.registerReceiver(null, filter);

            TrackingSettings settings = TrackingSettings.getInstance(context);

            // State is stored before the percentage, so if reading the level fails, the new state
            // is kept and the old percentage stays.
            settings.setBatteryState(getBatteryStatus(i));

            settings.setBatteryPercentage(getBatteryLevel(i));

        } catch (Exception e) {
            // just ignore
        }
    }
}
