/*
 * Runs the BackgroundMode module and service under Robolectric. Two tests call the module's enable
 * and disable methods and read the service intents that the shadow application recorded: one with
 * a resumed MainActivity, one with none. The third starts the service itself with an order extra.
 * It then checks the foreground notification, its channel and the single headless task that the
 * start produced.
 */
package com.fentero.courier.BackgroundMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.fentero.courier.CourierPackage;
import com.fentero.courier.MainActivity;
import com.fentero.courier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundModeTest {

    @Test
    public void enableStartsAndDisableStopsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // Resuming with a real MainActivity gives the context a current activity, as in a running
        // app.
        reactContext.onHostResume(Robolectric.buildActivity(MainActivity.class).setup().get());
        BackgroundModeModule module = null;
        // If no module is named BackgroundMode, module stays null and the enable call below fails
        // with a NullPointerException.
        for (NativeModule m : new CourierPackage().createNativeModules(reactContext)) {
            if (m.getName().equals("BackgroundMode")) {
                module = (BackgroundModeModule) m;
            }
        }

        module.enableBackgroundMode();
        // getNextStartedService takes the oldest recorded start intent, so this is the one that
        // enable produced.
        assertEquals(BackgroundMode.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        module.disableBackgroundMode();
        assertEquals(BackgroundMode.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void enableStartsTheServiceWithNoActivityInFront() {
        Application app = RuntimeEnvironment.getApplication();
        // Built directly with a context that was never resumed, so there is no current activity;
        // the start must still happen.
        BackgroundModeModule module = new BackgroundModeModule(new ReactApplicationContext(app));

        module.enableBackgroundMode();

        assertEquals(BackgroundMode.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startedServicePostsForegroundNotificationAndStartsTheTaskWithItsExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundMode.class).putExtra("orderId", "A-17");
        // startCommand(0, 1) passes no flags and start id 1, running onStartCommand after onCreate
        // as the system would.
        BackgroundMode service = Robolectric.buildService(BackgroundMode.class, intent).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("com.alopeyk.courier", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must also exist in NotificationManager, not only be named on the
        // notification.
        assertNotNull(manager.getNotificationChannel("com.alopeyk.courier"));

        // One start with extra orderId A-17 should yield exactly one task, keyed HeadlessTask,
        // carrying A-17 and allowed to run in the foreground.
        assertEquals(1, service.getStartedTasks().size());
        HeadlessJsTaskConfig config = service.getStartedTasks().get(0);
        assertEquals("HeadlessTask", config.getTaskKey());
        assertEquals("A-17", config.getData().getString("orderId"));
        assertTrue(config.isAllowedInForeground());
    }
}
