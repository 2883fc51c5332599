package com.valnetia.sdk.models;

import java.io.Serializable;

/**
 * A failure reported to the app: a stable code and a readable message. Serializable, since it
 * travels as the "error" extra of the SDK's broadcast.
 */
public class RoamError implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    public RoamError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
