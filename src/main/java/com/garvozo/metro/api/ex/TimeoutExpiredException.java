/*
 * Unchecked exception that records the queue id, target intent and an optional message header id;
 * its message is built from these three fields rather than passed to the superclass.
 */
package com.garvozo.metro.api.ex;

public class TimeoutExpiredException extends RuntimeException {
    private final String queueId;
    private final String targetIntent;
    private final String messageHeaderId;

    public TimeoutExpiredException(String queueId, String targetIntent) {
        this.queueId = queueId;
        this.targetIntent = targetIntent;
        // The two-argument form stores an empty header id, so toString prints "messageHeaderId="
        // with nothing after it.
        this.messageHeaderId = "";
    }

    public TimeoutExpiredException(String queueId, String targetIntent, String messageHeaderId) {
        this.queueId = queueId;
        this.targetIntent = targetIntent;
        this.messageHeaderId = messageHeaderId;
    }

    @Override
    public String toString() {
        return "TimeoutExpiredException[messageHeaderId=%s, queueId=%s, targetIntent=%s]".formatted
            (messageHeaderId, queueId, targetIntent);
    }

    /**
     * Returns the same formatted text as toString, so logs show the three fields.
     */
    @Override
    public String getMessage() {
        return this.toString();
    }
}
