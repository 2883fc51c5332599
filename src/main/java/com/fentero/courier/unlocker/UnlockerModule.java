/*
 * Exposes to JavaScript, as Unlocker, a method that wakes the device and shows the current
 * activity over the lock screen. On each call it disables the keyguard, adds window flags to the
 * activity held in CurrentSceneProvider, and switches a wake lock between held and released, all
 * on the UI thread.
 */
package com.fentero.courier.unlocker;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class UnlockerModule extends ReactContextBaseJavaModule {
    private PowerManager.WakeLock wakeLock;

    public UnlockerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        PowerManager pm = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
        // The lock is created once per module, so isHeld reflects earlier calls. It is held until
        // the next call releases it, or for ten minutes at most.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TAG");
    }

    @ReactMethod
    public void unlockScreen () {
        // Any exception, including one from a null current activity, is caught and ignored, so the
        // JavaScript call gets no error.
        try {
            Activity currentActivity = CurrentSceneProvider.getCurrentActivity();
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyguardManager km = (KeyguardManager) getReactApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                    KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguardLock");
                    kl.disableKeyguard();

                    // The activity is read again when the runnable runs, so it may differ from the
                    // one used to post it.
                    Activity currentActivity = CurrentSceneProvider.getCurrentActivity();
                    Window window = currentActivity.getWindow();

                    // Together these flags show the window over the lock screen, dismiss the
                    // keyguard, turn the screen on, and keep it on while the window is visible.
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // Toggles the wake lock on each call
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    } else {
                        wakeLock.acquire(10 * 60 * 1000L);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public String getName() {
        return "Unlocker";
    }
}
