package com.garvozo.metro.api.ex;

/**
 * No protobuf serializer, generic JSON codec or class is registered for a type.
 */
public class SerializableNotFoundException extends Exception {
    public SerializableNotFoundException(String msg) {
        // The message text is the only place the type is named.
        super(msg);
    }
}
