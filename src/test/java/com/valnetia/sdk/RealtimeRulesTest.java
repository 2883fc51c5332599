package com.valnetia.sdk;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valnetia.sdk.aws.RoamClient;
import com.valnetia.stubs.RealtimeBroker;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

/**
 * Against a broker stand-in that takes logins made with another secret than the app's publish key.
 * The SDK gives no sign of a refused login, so its MQTT client is read directly.
 */
public class RealtimeRulesTest extends SdkTestBase {
    private static RealtimeBroker broker;

    @Before
    public void startBroker() throws Exception {
        if (broker == null) {
            broker = new RealtimeBroker(service, "pk_other");
            broker.start();
        }
        initialize();
    }

    /** A refused client retries for good; closing it keeps it off the later brokers. */
    @After
    public void closeClient() throws Exception {
        MqttAsyncClient client = client(app);
        if (client != null) {
            client.disconnectForcibly(0, 0, false);
            client.close(true);
        }
    }

    @AfterClass
    public static void stopBroker() {
        broker.stop();
        broker = null;
        service.setEventListener(null);
    }

    /** The SDK's MQTT client, which it does not show. */
    static MqttAsyncClient client(Application app) {
        try {
            Field client = RoamClient.class.getDeclaredField("client");
            client.setAccessible(true);
            return (MqttAsyncClient) client.get(RoamClient.getInstance(app));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ClientComms comms(MqttAsyncClient client) {
        try {
            Field comms = MqttAsyncClient.class.getDeclaredField("comms");
            comms.setAccessible(true);
            return (ClientComms) comms.get(client);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void refusedLoginLeavesTheClientUnconnected() throws Exception {
        createUser();
        RealtimeJobsTest.comeToForeground(app);
        await(() -> client(app) != null);
        MqttAsyncClient client = client(app);

        await(() -> !comms(client).isConnecting());
        assertFalse(client.isConnected());
    }

    @Test
    public void connectingAgainClosesTheClientThatWasRetrying() {
        createUser();
        RealtimeJobsTest.comeToForeground(app);
        await(() -> client(app) != null);
        MqttAsyncClient refused = client(app);
        // between two retries of the refused login
        await(() -> !comms(refused).isConnecting());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> client(app) != refused);

        // closed at once, or as soon as a shutdown already under way ends
        await(() -> comms(refused).isClosed());
    }
}
