/*
 * Checked exception whose only content is the given Throwable as its cause.
 */
package com.valnetia.sdk.exception;

public class WrappedException extends Exception {

    public WrappedException(Throwable t) {
        super(t);
    }

}
