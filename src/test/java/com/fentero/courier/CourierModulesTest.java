/*
 * Exercises each native module that CourierPackage registers, calling it as the JavaScript bridge
 * would and checking the Android state it changes. setUp builds one resumed MainActivity and a
 * React context whose current activity it is, and the module helper looks a module up by name in a
 * freshly built package list. RecordingPromise captures promise results, a new
 * SqliteDatabaseHandler counts database rows, and Robolectric shadows steer the system services
 * before each call.
 */
package com.fentero.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.fentero.courier.Diagnostics.DiagnosticsModule;
import com.fentero.courier.Loggy.LoggyModule;
import com.fentero.courier.Loggy.SqliteDatabaseHandler;
import com.fentero.courier.bringtofront.BringToFrontModule;
import com.fentero.courier.unlocker.UnlockerModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** The modules that CourierPackage registers, called as the JavaScript side calls them. */
@RunWith(RobolectricTestRunner.class)
public class CourierModulesTest {
    private Application app;
    private MainActivity activity;
    private ReactApplicationContext reactContext;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        reactContext = new ReactApplicationContext(app);
        // onHostResume makes this activity the context's current one; the Unlocker test later
        // reads its window flags.
        reactContext.onHostResume(activity);
    }

    /**
     * Walks the modules CourierPackage creates for the shared context and returns the first whose
     * getName matches; the unchecked cast means a wrong type argument surfaces as a
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    private <T extends NativeModule> T module(String name) {
        for (NativeModule module : new CourierPackage().createNativeModules(reactContext)) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        // An unregistered name fails the test rather than returning null.
        throw new AssertionError("not registered: " + name);
    }

    @Test
    public void diagnosticsReportsAccuracyModeAndNetwork() {
        DiagnosticsModule diagnostics = module("Diagnostics");
        // High-accuracy location mode should resolve true, and battery-saving mode false.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        RecordingPromise accuracy = new RecordingPromise();
        diagnostics.getLocationAccuracy(accuracy);
        assertEquals(true, accuracy.resolved);

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        RecordingPromise saving = new RecordingPromise();
        diagnostics.getLocationAccuracy(saving);
        assertEquals(false, saving.resolved);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so the field behind getTypeName is set
        // directly; the module should resolve that name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        RecordingPromise network = new RecordingPromise();
        diagnostics.getNetworkInfo(network);
        assertEquals("WIFI", network.resolved);

        // With no active network the module resolves the string UNKNOWN instead of rejecting.
        shadowOf(cm).setActiveNetworkInfo(null);
        RecordingPromise none = new RecordingPromise();
        diagnostics.getNetworkInfo(none);
        assertEquals("UNKNOWN", none.resolved);
    }

    @Test
    public void pingResolvesFalseWhenTheApiHostCannotBeReached() {
        RecordingPromise ping = new RecordingPromise();
        // With nothing answering, ping still resolves, with false, rather than rejecting.
        this.<DiagnosticsModule>module("Diagnostics").ping(ping);
        assertEquals(false, ping.resolved);

        // nor with no network at all
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecordingPromise offline = new RecordingPromise();
        this.<DiagnosticsModule>module("Diagnostics").ping(offline);
        // settled separates a ping that never answered from one that resolved false.
        assertTrue(offline.settled);
        assertEquals(false, offline.resolved);
    }

    @Test
    public void pingResolvesTheConnectTimeWhenTheApiHostAnswers() throws Exception {
        // Loads a PKCS12 key store from target/localhost.p12 to give the listener a certificate
        // for TLS.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // A TLS listener on loopback port 443 with a backlog of 1; the try block closes it after
        // the assertion.
        try (ServerSocket listener = tls.getServerSocketFactory().createServerSocket(443, 1, InetAddress.getLoopbackAddress())) {
            // One background accept completes a single handshake, enough for the ping to connect;
            // IO errors are ignored so a dropped client does not end the thread with an exception.
            new Thread(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    socket.startHandshake();
                } catch (IOException ignored) {
                }
            }).start();
            RecordingPromise ping = new RecordingPromise();
            this.<DiagnosticsModule>module("Diagnostics").ping(ping);
            // The ping resolves a string, parsed here as a non-negative number.
            assertTrue(Long.parseLong((String) ping.resolved) >= 0);
        }
    }

    /**
     * Opens a new readable database for each count and closes it afterwards.
     */
    private long rows(String table) {
        SQLiteDatabase db = new SqliteDatabaseHandler(app).getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return count;
    }

    @Test
    public void loggyInsertsRowsAndTruncates() {
        LoggyModule loggy = module("Loggy");
        WritableMap page = Arguments.createMap();
        page.putString("page", "orders");
        page.putString("created_at", "2026-12-16 10:00");
        // One insert per log kind, each expected to add one row to its own table.
        loggy.insertPage(page);
        WritableMap meta = Arguments.createMap();
        meta.putString("action", "accept");
        meta.putString("description", "order 17");
        meta.putString("created_at", "2026-12-16 10:01");
        loggy.insertMeta(meta);
        WritableMap position = Arguments.createMap();
        position.putDouble("latitude", 35.7);
        position.putDouble("longitude", 51.4);
        position.putString("timestamp", "1765879200");
        loggy.insertPosition(position);
        assertEquals(1, rows("pages"));
        assertEquals(1, rows("meta"));
        assertEquals(1, rows("positions"));

        // truncate empties all three tables.
        loggy.truncate();
        assertEquals(0, rows("pages") + rows("meta") + rows("positions"));
    }

    @Test
    public void checkTruncateEmptiesATableAtFiveHundredRows() {
        LoggyModule loggy = module("Loggy");
        WritableMap position = Arguments.createMap();
        position.putDouble("latitude", 35.7);
        position.putDouble("longitude", 51.4);
        position.putString("timestamp", "1765879200");
        // 499 rows is one below the threshold, so checkTruncatePosition must keep them all.
        for (int i = 0; i < 499; i++) {
            loggy.insertPosition(position);
        }
        loggy.checkTruncatePosition();
        assertEquals(499, rows("positions"));

        loggy.insertPosition(position);
        // checkTruncatePages with 500 position rows leaves them in place, showing it checks only
        // its own table.
        loggy.checkTruncatePages();
        assertEquals(500, rows("positions"));
        // At 500 rows the position check clears the whole table rather than trimming it.
        loggy.checkTruncatePosition();
        assertEquals(0, rows("positions"));
    }

    @Test
    public void bringToFrontStartsTheRecordedActivity() {
        this.<BringToFrontModule>module("BringToFront").bringToFront();

        // The started activity is read from the application shadow; the mask below requires the
        // three flags while allowing any others.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, started.getFlags() & flags);
    }

    @Test
    public void unlockScreenSetsWindowFlagsAndTogglesTheWakeLock() {
        UnlockerModule unlocker = module("Unlocker");

        unlocker.unlockScreen();
        // Idling the main looper runs work the call queued there before the window flags and wake
        // lock are read.
        ShadowLooper.idleMainLooper();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The lock from the first call is kept, and the later calls are expected to release and
        // re-acquire this same object.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // A second call while the lock is held releases it.
        unlocker.unlockScreen();
        ShadowLooper.idleMainLooper();
        assertFalse(wakeLock.isHeld());

        // a lock that no second call releases lapses after ten minutes
        unlocker.unlockScreen();
        ShadowLooper.idleMainLooper();
        assertTrue(wakeLock.isHeld());
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        assertFalse(wakeLock.isHeld());
    }
}
