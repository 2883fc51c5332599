/*
 * Builds MQTT connection credentials and topic names from the stored tracking settings, and copies
 * device-shadow JSON into those settings. The username and password must be built from the same
 * timestamp, since the password hash includes it. The topic builders read account, project and
 * user ids at call time, so a topic built after an id changes will not match one built before. The
 * two apply methods read only state.desired and write one setting per boolean key.
 */
package com.valnetia.sdk.aws;

import com.valnetia.sdk.settings.TrackingSettings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class ShadowTopics {

    //Build clientId by user_id and random id
    static String buildClientId(String userId) {
        // The random UUID suffix makes the id differ on every call, even for the same user id.
        return userId + "_" + UUID.randomUUID().toString();
    }

    //Return password based on user_id, timestamp and secret key
    static String buildPassword(TrackingSettings preferences, long time) {
        //Generate password as sha512(userId + timestamp + secretKey)
        String concatenate_string = preferences.getUserId() + time + preferences.getSecretKey();
        // The long time is concatenated as decimal digits between user id and secret key, and must
        // be the same value passed to buildUsername.
        return ShadowTopics.sha512Hex(concatenate_string);
    }

    //return username string by timestamp
    static String buildUsername(long time) {
        // The timestamp embedded here is the same one hashed into the password.
        return "sdk_" + time + "?x-amz-customauthorizer-name=";
    }

    // SHA 512
    public static String sha512Hex(String input) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-512");
            // getBytes() with no argument uses the platform default charset.
            byte[] hashbytes = digest.digest(input.getBytes());
            // Signum 1 reads the digest as a non-negative number, so toString(16) never yields a
            // minus sign.
            BigInteger bigInt = new BigInteger(1, hashbytes);
            String hex = bigInt.toString(16);
            // toString(16) drops leading zero digits; a SHA-512 digest is 64 bytes, or 128 hex
            // digits, so a digest starting with byte 0x0A gives "a..." and is padded back to
            // "0a...".
            while (hex.length() < 128) {
                hex = "0" + hex;
            }
            return hex;
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as unchecked so callers need no checked-exception handling.
            throw new RuntimeException(e);
        }
    }

    static String locationsTopic(TrackingSettings preferences){
        return "locations" + "/" + preferences.getAccountId() + "/" +
                preferences.getProjectId() + "/" + preferences.getUserId();
    }

    static String accountShadowGetTopic(TrackingSettings preferences){
        return "$aws/things/account_" + preferences.getAccountId() + "/shadow/get";
    }

    static String accountShadowGetAcceptedTopic(TrackingSettings preferences){
        return "$aws/things/account_" + preferences.getAccountId() + "/shadow/get/accepted";
    }

    static String accountShadowUpdateAcceptedTopic(TrackingSettings preferences){
        return "$aws/things/account_" + preferences.getAccountId() + "/shadow/update/accepted";
    }

    static String userShadowGetTopic(TrackingSettings preferences){
        return "$aws/things/user_" + preferences.getUserId() + "/shadow/get";
    }

    static String userShadowGetAcceptedTopic(TrackingSettings preferences){
        return "$aws/things/user_" + preferences.getUserId() + "/shadow/get/accepted";
    }

    static String userShadowUpdateAcceptedTopic(TrackingSettings preferences){
        return "$aws/things/user_" + preferences.getUserId() + "/shadow/update/accepted";
    }

    static String userLocationsTopic(TrackingSettings preferences, String user_id){
        // "+" is the MQTT single-level wildcard, so this matches the given user's locations under
        // any project of the account.
        return "locations" + "/" + preferences.getAccountId() + "/" +
                "+/" + user_id;
    }

    static String eventsTopic(TrackingSettings preferences){
        return "events/" + preferences.getAccountId() + "/" +
                preferences.getProjectId() + "/" + preferences.getUserId();
    }

    static void applyAccountShadow(TrackingSettings settings, String incoming) throws JSONException {
        JSONObject accountObject = new JSONObject(incoming);
        // getJSONObject and getBoolean throw JSONException on a missing key or wrong type; if
        // "pub/sub" is missing, the tracking flag has already been set.
        JSONObject stateObject = accountObject.getJSONObject("state");
        JSONObject desiredObject = stateObject.getJSONObject("desired");
        settings.setAwsTracking(desiredObject.getBoolean("location_tracking"));
        settings.setAwsPubSub(desiredObject.getBoolean("pub/sub"));
    }

    static void applyUserShadow(TrackingSettings settings, String incoming) throws JSONException {
        JSONObject userObject = new JSONObject(incoming);
        JSONObject stateObject = userObject.getJSONObject("state");
        JSONObject desiredObject = stateObject.getJSONObject("desired");
        // Setters run in order, so a missing later key leaves the earlier flags updated.
        settings.setGeofenceEvents(desiredObject.getBoolean("geofence_events"));
        settings.setLocationEvents(desiredObject.getBoolean("location_events"));
        settings.setTripsEvents(desiredObject.getBoolean("trips_events"));
        settings.setNearbyEvents(desiredObject.getBoolean("nearby_events"));
        settings.setLocationListener(desiredObject.getBoolean("location_listener"));
        settings.setEventListener(desiredObject.getBoolean("event_listener"));
        settings.setDeleted(desiredObject.getBoolean("is_deleted"));
    }
}
