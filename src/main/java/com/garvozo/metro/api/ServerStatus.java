package com.garvozo.metro.api;

/**
 * A server, its state and the connection it is reached by.
 */
public interface ServerStatus {

    ServerId getServerId();

    ServerState getState();

    /**
     * Null when the server has no connection.
     */
    RemoteSystemId getConnectionId();
}
