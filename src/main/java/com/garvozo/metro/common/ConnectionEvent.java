/*
 * Pairs a new ConnectStatus with a message text for the listeners of a Connection; the source
 * connection is kept in a field, but no getter exposes it.
 */
package com.garvozo.metro.common;

/**
 * A status change reported by a {@link Connection} to its {@link ConnectionStateListener}s.
 */
public class ConnectionEvent {

    public enum ConnectStatus {
        Unknown,
        Connecting,
        Initialized,
        InitFail,
        Running,
        Faulted,
        Shutdown,
        RequestRestart,
        AccessDenied
    }

    private final Connection source;
    private final ConnectStatus newStatus;
    private final String message;

    /**
     * No argument is checked, so the status and the message may be null.
     */
    public ConnectionEvent(Connection source, ConnectStatus newStatus, String message) {
        this.source = source;
        this.newStatus = newStatus;
        this.message = message;
    }

    public ConnectStatus getNewStatus() {
        return newStatus;
    }

    public String getMessage() {
        return message;
    }
}
