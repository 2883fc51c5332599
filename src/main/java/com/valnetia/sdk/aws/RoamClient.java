package com.valnetia.sdk.aws;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valnetia.sdk.api.RoamLog;
import com.valnetia.sdk.callback.RoamStringCallback;
import com.valnetia.sdk.exception.WrappedException;
import com.valnetia.sdk.models.RoamError;
import com.valnetia.sdk.models.RoamErrors;
import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.offline.DataStore;
import com.valnetia.sdk.offline.Logger;
import com.valnetia.sdk.tracking.RoamLocationManager;

import java.util.List;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Following class will take care of following functions
 * 1. Connect Mqtt client to AWS IoT platform
 * 2. Get and update device shadows for account and user
 * 3. Publish stored locations to IoT
 * 4. Subscribe event on IoT
 */
public class RoamClient {
    private Context context;
    private String iotEndPoint;
    private MqttAsyncClient client;
    private TrackingSettings preferences;
    private static RoamClient instance;
    /**
     * Parameterized constructor
     * @param context (Context)
     */
    private RoamClient(Context context){
        this.context = context.getApplicationContext();
        preferences = TrackingSettings.getInstance(context);
    }

    /**
     * Get singleton instance of Roam publish subscribe
     * @param context (Context)
     * @return (RoamClient) single instance
     */
    public synchronized static RoamClient getInstance(Context context){
        // Synchronized so only one instance is ever created; the context passed on later calls is
        // ignored.
        if (instance == null) {
            instance = new RoamClient(context);
        }
        return instance;
    }

    /**
     * Fetch from shadow topic for Account shadow
     */
    private void getAccountShadow(){
        try {
            if (client != null) {
                // The one-shot reply topic is subscribed before the empty get request is
                // published, so the reply cannot arrive unheard.
                client.subscribe(ShadowTopics.accountShadowGetAcceptedTopic(preferences), 0, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws MqttException {
                        try {
                            if (!TextUtils.isEmpty(message.toString())) {
                                // Order matters: apply the account, fetch the user shadow, drop
                                // the one-shot get/accepted subscription, then listen on
                                // update/accepted for later changes. If parsing throws, the
                                // unsubscribe is skipped and the get/accepted subscription stays
                                // in place.
                                updateAccount(message.toString());
                                getUserShadow();
                                client.unsubscribe(ShadowTopics.accountShadowGetAcceptedTopic(preferences));
                                updateAccountShadow(ShadowTopics.accountShadowUpdateAcceptedTopic(preferences));
                            }
                        } catch (JSONException ignored) {
                            //ignore
                        }
                    }
                });
                MqttMessage mqttMessage = new MqttMessage();
                // An empty payload is the shadow get request; the document comes back on the
                // get/accepted topic.
                mqttMessage.setPayload("".getBytes());
                mqttMessage.setQos(0);
                client.publish(ShadowTopics.accountShadowGetTopic(preferences), mqttMessage);
            }
        } catch (Exception ignored) {
            //ignore
        }

    }

    /**
     * Fetch from shadow topic for User shadow
     */
    private void getUserShadow(){
        try {
            if (client != null) {
                // Same order as the account fetch: subscribe to the reply topic first, then
                // publish the empty get request.
                client.subscribe(ShadowTopics.userShadowGetAcceptedTopic(preferences), 0, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws MqttException {
                        try {
                            if (!TextUtils.isEmpty(message.toString())) {
                                updateUser(message.toString());
                                // Reached only after the user shadow parsed; on a JSONException
                                // this subscription stays active.
                                client.unsubscribe(ShadowTopics.userShadowGetAcceptedTopic(preferences));
                                updateUserShadow(ShadowTopics.userShadowUpdateAcceptedTopic(preferences));
                            }
                        } catch (JSONException ignored) {
                            //ignore
                        }
                    }
                });
                MqttMessage mqttMessage = new MqttMessage();
                mqttMessage.setPayload("".getBytes());
                mqttMessage.setQos(0);
                client.publish(ShadowTopics.userShadowGetTopic(preferences), mqttMessage);
            }
        } catch (Exception ignored) {
            //ignore
        }

    }

    /**
     * Subscribe account shadow in Background
     */
    private void updateAccountShadow(String topic){
        try {
            if (client != null) {
                client.subscribe(topic, 0, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        try {
                            if (!TextUtils.isEmpty(message.toString())) {
                                updateAccount(message.toString());
                            }
                        } catch (JSONException ignored) {
                            //ignore
                        }
                    }
                });
            }
        } catch (Exception ignored) {
            //ignore
        }
    }

    /**
     * Save publish_subscribe and location_tracking preference
     * @param shadow_data - reported and desired fields
     */
    private void updateAccount(String shadow_data) throws JSONException {
        Logger.getInstance(context).log("Device Shadow account: "+shadow_data);
        preferences.reload();
        ShadowTopics.applyAccountShadow(preferences, shadow_data);
        RoamLocationManager locationManager = new RoamLocationManager(context);
        // Tracking runs only while both location_tracking and pub/sub are true; every account
        // shadow message starts or stops it again.
        if (preferences.isAwsTracking() && preferences.isAwsPubSub()) {
            locationManager.startTracking();
        }else {
            locationManager.stopTracking();
        }
    }

    /**
     * Save event for Geofence, nearby, location and trip update
     * @param shadow_data - reported and desired fields
     */
    private void updateUser(String shadow_data) throws JSONException {
        Logger.getInstance(context).log("Device Shadow user : "+shadow_data);
        ShadowTopics.applyUserShadow(preferences, shadow_data);
    }

    /**
     * Subscribe user shadow in Background
     */
    private void updateUserShadow(String topic){
        try {
            if (client != null) {
                client.subscribe(topic, 0, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        try {
                            if (!TextUtils.isEmpty(message.toString())) {
                                updateUser(message.toString());
                            }
                        } catch (JSONException ignored) {
                            //ignore
                        }
                    }
                });
            }
        } catch (Exception ignored) {
            //ignore
        }
    }

    /** Send broadcast with the received data or error to the app
     *
     * @param action (String) action for broadcast listener
     * @param message (String) String message for broadcast listener
     * @throws WrappedException Exception
     */
    public void broadcast(String action, String message, RoamError error) throws WrappedException {
        try {
            Intent intent = new Intent();
            intent.setAction("com.valnetia.android.RECEIVED");
            // Restricting the package keeps delivery to this app's own receivers.
            intent.setPackage(context.getPackageName());
            intent.putExtra("packageName", context.getPackageName());
            // An error takes precedence. Otherwise the extra is keyed by the action string and is
            // added only when both action and message are non-null. The intent is sent even when
            // it carries only packageName.
            if(error != null){
                intent.putExtra("error", error);
            }else {
                if(action != null && message != null){
                    intent.putExtra(action, message);
                }
            }
            context.sendBroadcast(intent);
        }catch (Exception ex){
            throw new WrappedException(ex);
        }
    }

    /**
     * This method connects to AWS iot endpoint using client id and username and password
     * to authenticate connection
     */
    public void connect() {

        try {
            // Client id, password and every topic depend on the user id, so nothing connects until
            // one is stored.
            if (TextUtils.isEmpty(preferences.getUserId())) {
                //Init and get user_id before connect
                return;
            }
            // The same timestamp goes into the username and the password, so the server can
            // recompute the hash.
            long t = System.currentTimeMillis();
            String endpoint = preferences.getIotEndpoint();
            iotEndPoint = TextUtils.isEmpty(endpoint) ? "mqtt.tracker.example" : endpoint;

            //Cancel existing connection
            try {
                if (client != null) {
                    // The previous client is disconnected (at once when it is not connected, such
                    // as between reconnect attempts) and closed before being replaced, which ends
                    // its reconnect cycle; errors are ignored so a stale client never blocks a new
                    // connect.
                    if (client.isConnected()) {
                        client.disconnect();
                    } else {
                        client.disconnectForcibly(0, 0, false);
                    }
                    client.close(true);
                }
            } catch (Exception e) {/*ignore*/}

            client = new MqttAsyncClient("wss://" + iotEndPoint + ":443/mqtt", ShadowTopics.buildClientId(preferences.getUserId()), new MemoryPersistence());

                final MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName(ShadowTopics.buildUsername(t));
                options.setPassword(ShadowTopics.buildPassword(preferences, t).toCharArray());
                options.setAutomaticReconnect(true);
                options.setKeepAliveInterval(30);
                // Automatic reconnect with a 30 s keep-alive. A non-clean session asks the broker
                // to keep subscriptions for this client id across those reconnects.
                options.setCleanSession(false);

                client.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        try {
                            RoamLog.logInfo("MQTT client connected");
                            // Order on connect: shadows first so settings are current, then event
                            // and user-location subscriptions, then stored locations are synced.
                            getAccountShadow();
                            //Subscribe events if enabled
                            if (preferences.shouldSubscribeEvents()) {
                                subscribeEvents();
                            }
                            //Subscribe locations of the stored user ids
                            if (preferences.getSubscribeUsers().size() != 0) {
                                subscribeUserLocations(preferences.getSubscribeUsers());
                            }
                            new RoamLocationManager(context).publishPendingLocations();
                        }catch (Exception ignored){
                            //ignore
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        // reconnect() acts only on a non-null client that is not connected.
                        reconnect();
                    }
                });
        }catch (Exception ignored){
            //ignore
        }
    }

    /**
     * Method to disconnect from AWS IOT
     */
    public void disconnect(){
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Method to reconnect to AWS IOT when not connected
     */
    public void reconnect(){
        try {
            if (client != null && !client.isConnected()) {
                client.reconnect();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Publish stored locations to AWS Iot
     * @throws WrappedException wraps any exception while publishing
     */
    public void publish(RoamStringCallback callback) throws WrappedException {
        try {
            if (client != null && client.isConnected()) {
                DataStore dataStore = DataStore.getInstance(context);
                List<JSONObject> list = dataStore.getLocations();
                // An empty store counts as success, not failure.
                if (list.size() == 0) {
                    callback.onSuccess("No location in DB");
                    return;
                }
                for (int i = 0; i < list.size(); i++) {
                    JSONObject jsonObject = list.get(i);
                     // A row without location_id throws here, which ends the loop and reports
                     // failure.
                     String id = jsonObject.getString("location_id");
                    MqttMessage mqttMessage = new MqttMessage();
                    mqttMessage.setPayload(jsonObject.toString().getBytes());
                    mqttMessage.setQos(0);
                    // If the connection drops mid-loop, the remaining rows stay stored for a later
                    // call, and the publish is reported as failed.
                    if (!client.isConnected()) {
                        callback.onFailure(RoamErrors.publishFailed());
                        return;
                    }
                    client.publish(ShadowTopics.locationsTopic(preferences), mqttMessage, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken iMqttToken) {
                            // A row is deleted only when its publish completes, so failed
                            // publishes leave it in the store.
                            dataStore.deleteLocation(id);
                        }

                        @Override
                        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                            callback.onFailure(RoamErrors.publishFailed());
                        }
                    });
                }
                // Success is reported once every publish has been handed to the client. A later
                // publish callback may still report failure, so a callback can receive both.
                callback.onSuccess("Success");
                return;
            }
            callback.onFailure(RoamErrors.publishFailed());
        } catch (Exception e) {
            // Failure is reported to the callback and the exception is also rethrown wrapped.
            callback.onFailure(RoamErrors.publishFailed());
            throw new WrappedException(e);
        }
    }

    /**
     * Method to subscribe account and user related events
     */
    public void subscribeEvents() {
        try {
            String userId = preferences.getUserId();
            if (client != null && userId != null) {
                client.subscribe(ShadowTopics.eventsTopic(preferences), 0, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        // message Arrived!
                        try {
                            // With broadcasts disabled, each event is replaced by a
                            // broadcastDisabled error broadcast and is not logged.
                            if (preferences.isBroadcastEnabled()) {
                                if (!TextUtils.isEmpty(message.toString())) {
                                    Logger.getInstance(context).log("RoamClient: " + message.toString());
                                    broadcast("com.valnetia.android.EVENTS", message.toString(), null);
                                }
                            } else {
                                broadcast(null, null, RoamErrors.broadcastDisabled());
                            }
                        }catch (WrappedException ignored){
                            //ignore
                        }
                    }
                });
            }
        } catch (Exception ignored) {
            //ignore
        }
    }

    /**
     * Unsubscribe account and user related events
     */
    public void unSubscribeEvents() {
        try {
            String userId = preferences.getUserId();
            if (client != null && userId != null) {
                // Rebuilds the topic from the current settings; it matches the subscription only
                // if account, project and user are unchanged.
                client.unsubscribe(ShadowTopics.eventsTopic(preferences));
            }
        } catch (Exception ignored) {
            //ignore
        }
    }

    /**
     * Mqtt method to subscribe user's locations
     * @param listOfIds Set of ids that user is going to follow
     */

    public void subscribeUserLocations(Set<String> listOfIds){
        try {
            if (client != null) {
                // One subscription per id; an empty set subscribes nothing. An exception mid-loop
                // leaves the ids already subscribed in place.
                for (String user_id: listOfIds){
                    client.subscribe(ShadowTopics.userLocationsTopic(preferences, user_id), 0, new IMqttMessageListener() {
                        @Override
                        public void messageArrived(String topic, MqttMessage message) {
                            // message Arrived!
                            try {
                                if (preferences.isBroadcastEnabled()) {
                                    if (!TextUtils.isEmpty(message.toString())) {
                                        Logger.getInstance(context).log("RoamClient: " + message.toString());
                                        broadcast("com.valnetia.android.USER.LOCATION", message.toString(), null);
                                    }
                                }else {
                                    broadcast(null, null, RoamErrors.broadcastDisabled());
                                }
                            }catch (WrappedException ignored) {
                                //ignore
                            }
                        }
                    });
                }
            }
        } catch (Exception ignored) {
            //ignore
        }
    }
    /**
     * Unsubscribe locations for the given id
     *
     */

    public void unSubscribeUserLocations(String userId){
        try {
            if (client != null && userId != null) {
                // userId must equal an id passed to subscribeUserLocations to remove that
                // subscription.
                client.unsubscribe(ShadowTopics.userLocationsTopic(preferences, userId));
            }
        } catch (Exception ignored) {
            //ignore
        }
    }

}
