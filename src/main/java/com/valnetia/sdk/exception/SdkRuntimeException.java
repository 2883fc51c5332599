package com.valnetia.sdk.exception;

/**
 * Unchecked, so callers need not declare or catch it.
 */
public class SdkRuntimeException extends RuntimeException {

    public SdkRuntimeException(String message) {
        super(message);
    }

}
