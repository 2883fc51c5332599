/*
 * Gives JavaScript, as "Diagnostics", three checks of the device's connectivity and location
 * settings, each answering through a promise. ping times how long an HTTP connection to a fixed
 * API address takes to open when a network is connected. getLocationAccuracy reports whether
 * location mode is high accuracy, or before KitKat whether any provider is allowed. getNetworkInfo
 * returns the active network's type name. The two fields only hold the last setting read by
 * getLocationAccuracy.
 */
package com.fentero.courier.Diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DiagnosticsModule extends ReactContextBaseJavaModule {
    private int locationMode;
    private String locationProviders;

    public DiagnosticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Diagnostics";
    }

    /**
     * Resolves with the connect time in milliseconds as a string, e.g. "340", or false if the URL
     * or connection fails or there is no connected network.
     */
    @ReactMethod
    public void ping(Promise promise) {

        // Timing starts before the connectivity lookup, so the reported figure includes that
        // lookup as well as the connect.
        long start = System.currentTimeMillis();

        ConnectivityManager conMgr = (ConnectivityManager) this.getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        if (null != activeNetwork && activeNetwork.isConnected()) {
            URL url;
            try {
                url = new URL("https://api.courier.example/api/v2");

                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // Ten-second connect timeout; a slower connect throws an IOException and resolves
                // false.
                urlc.setConnectTimeout(10 * 1000);
                urlc.connect();

                long end = System.currentTimeMillis();
                long capture = end - start;
                urlc.disconnect();
                // The elapsed milliseconds are resolved as a string, not as a number.
                promise.resolve(capture + "");

            } catch (MalformedURLException e1) {
                promise.resolve(false);
            } catch (IOException e) {
                promise.resolve(false);
            }
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void getLocationAccuracy(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                this.locationMode = Settings.Secure.getInt(this.getReactApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Off, and any mode other than high accuracy such as sensors only or battery
                // saving, both resolve false; only high accuracy resolves true.
                if (this.locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                    promise.resolve(false);
                    return;
                }
                if (this.locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    promise.resolve(false);
                    return;
                }
                promise.resolve(true);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            this.locationProviders = Settings.Secure.getString(this.getReactApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KitKat, any non-empty allowed-providers list counts as enabled, whichever
            // providers it names.
            promise.resolve(!TextUtils.isEmpty(this.locationProviders));
        }
    }

    @ReactMethod
    public void getNetworkInfo(Promise promise) {
        ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            promise.resolve(activeNetwork.getTypeName());
        } else {
            // Resolves the string "UNKNOWN" when there is no active network, where ping resolves
            // false instead.
            promise.resolve("UNKNOWN");
        }
    }
}
