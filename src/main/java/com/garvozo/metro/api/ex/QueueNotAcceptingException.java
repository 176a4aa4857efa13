package com.garvozo.metro.api.ex;

/**
 * A queue refused a new message.
 */
public class QueueNotAcceptingException extends Exception {
    /**
     * Checked, unlike LocalException, so callers that enqueue must handle it.
     */
    public QueueNotAcceptingException(String msg) {
        super(msg);
    }
}
