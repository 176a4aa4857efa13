// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.model.exception;

public class ProtobufSerializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProtobufSerializationException(String message) {
        super(message);
    }

    public ProtobufSerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProtobufSerializationException(Throwable cause) {
        super(cause);
    }
}
