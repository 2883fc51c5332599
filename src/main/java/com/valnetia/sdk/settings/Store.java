/*
 * Wraps one private SharedPreferences file with typed put and get methods. Each put and remove
 * opens its own editor and applies it asynchronously, so separate writes are not grouped
 * atomically, though reads see the new value straight away.
 */
package com.valnetia.sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * SharedPreferences file behind TrackingSettings. A missing key reads as null, false, 0 or an
 * empty set.
 */
final class Store {
    private final SharedPreferences preferences;

    Store(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("com.valnetia.sdk.settings", Context.MODE_PRIVATE);
    }

    void put(String key, String value) {
        // Per SharedPreferences, a null value acts as removing the key, so it reads back as null.
        preferences.edit().putString(key, value).apply();
    }

    void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    void put(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    String getString(String key) {
        return preferences.getString(key, null);
    }

    boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * Reading a key stored under a different type throws ClassCastException, so each key must
     * always be written with one type.
     */
    int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    /* A copy, since the set SharedPreferences returns must not be changed. */
    Set<String> getStringSet(String key) {
        return new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
    }
}
