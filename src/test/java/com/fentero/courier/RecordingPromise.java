package com.fentero.courier;

import com.facebook.react.bridge.Promise;

/** Keeps what a module's promise was settled with, as the JavaScript side would see it. */
class RecordingPromise implements Promise {
    Object resolved;
    String rejectedCode;
    boolean settled;

    @Override
    public void resolve(Object value) {
        resolved = value;
        settled = true;
    }

    @Override
    public void reject(String code, String message) {
        rejectedCode = code;
        settled = true;
    }
}
