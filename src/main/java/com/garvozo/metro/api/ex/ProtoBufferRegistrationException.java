/*
 * Checked exception that wraps an underlying Exception as its cause, with or without an extra
 * message.
 */
package com.garvozo.metro.api.ex;

public class ProtoBufferRegistrationException extends Exception {
    public ProtoBufferRegistrationException(Exception e) {
        super(e);
    }

    public ProtoBufferRegistrationException(String msg, Exception e) {
        super(msg, e);
    }
}
