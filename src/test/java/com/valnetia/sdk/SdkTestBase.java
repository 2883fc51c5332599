package com.valnetia.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valnetia.sdk.api.RoamApi;
import com.valnetia.sdk.aws.RoamClient;
import com.valnetia.sdk.callback.RoamCallback;
import com.valnetia.sdk.models.ApiResponse;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.location.LocationTracker;
import com.valnetia.sdk.offline.DataStore;
import com.valnetia.sdk.offline.Logger;
import com.valnetia.sdk.offline.OfflineTripDbHelper;
import com.valnetia.sdk.offline.TripEventCache;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.tracking.GeofenceManager;
import com.valnetia.sdk.tracking.RoamLocationManager;
import com.valnetia.stubs.TrackingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Runs each test as a fresh app process would: Robolectric keeps static fields between tests, so the
 * SDK's process-wide singletons are dropped before each test. The tracking service stand-in runs
 * once for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String KEY = "pk_test";
    protected static TrackingService service;
    protected Application app;
    private NetworkInfo network;

    @Before
    public void resetProcess() throws Exception {
        if (service == null) {
            service = new TrackingService(KEY);
            service.start();
        }
        for (Class<?> type : new Class<?>[]{TrackingFacade.class, TrackingSettings.class, RoamApi.class,
                RoamClient.class, LocationTracker.class, GeofenceManager.class, Logger.class,
                OfflineTripDbHelper.class, TripEventCache.class, DataStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        for (Field field : new Field[]{Roam.class.getDeclaredField("manager"),
                RoamLocationManager.class.getDeclaredField("bootReceiver")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Initializes the SDK against the service stand-in, as an app does with its own base url. */
    protected void initialize() {
        Roam.initialize(app, KEY, service.baseUrl(), "localhost");
        await(() -> TrackingSettings.getInstance(app).getOauth() != null);
    }

    /** Creates a user on the service stand-in through Roam, which stores it; returns its id. */
    protected static String createUser() {
        final String[] userId = new String[1];
        Roam.createUser("courier", null, new RoamCallback() {
            @Override
            public void onSuccess(ApiResponse user) {
                userId[0] = user.getUserId();
            }

            @Override
            public void onFailure(RoamError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        await(() -> userId[0] != null);
        return userId[0];
    }

    /** Runs the main looper (where Retrofit delivers replies) until the condition holds, for 10 s at most. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Connects or disconnects the device's network, as ConnectivityManager reports it. */
    protected void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    protected TrackingSettings settings() {
        return TrackingSettings.getInstance(app);
    }
}
