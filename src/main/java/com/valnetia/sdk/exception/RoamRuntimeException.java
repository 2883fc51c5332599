/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.valnetia.sdk.exception;

public class RoamRuntimeException extends RuntimeException {

    public RoamRuntimeException(String message) {
        super(message);
    }

}
