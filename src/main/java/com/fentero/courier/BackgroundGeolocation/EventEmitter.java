package com.fentero.courier.BackgroundGeolocation;

/**
 * Process-wide emitter of background geolocation events to the JS side. Created on first use.
 */
public class EventEmitter {
    private static EventEmitter instance;

    private EventEmitter() {
    }

    public static synchronized EventEmitter getInstance() {
        if (instance == null) {
            instance = new EventEmitter();
        }
        return instance;
    }
}
