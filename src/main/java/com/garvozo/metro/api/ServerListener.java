package com.garvozo.metro.api;

/**
 * Told when the state of a server changes.
 */
@FunctionalInterface
public interface ServerListener {
    /**
     * Gets the state after the change; the earlier state is not passed.
     */
    void serverStateChanged(ServerId server, ServerState state);
}
