/*
 * Stand-in for part of the React Native bridge API (com.facebook.react). The served react-android
 * cannot run on a desktop JVM: its maps are backed by native libraries. This holds only the members
 * that the courier modules and their callers use; there is no JavaScript engine behind it.
 */
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    /** Copies a bundle's strings, numbers and booleans; other values are passed as their text. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else {
                map.putString(key, value == null ? null : value.toString());
            }
        }
        return map;
    }
}
