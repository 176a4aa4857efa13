// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.model.exception;

public class ProtobufDeserializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProtobufDeserializationException(String message) {
        super(message);
    }

    public ProtobufDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProtobufDeserializationException(Throwable cause) {
        super(cause);
    }
}
