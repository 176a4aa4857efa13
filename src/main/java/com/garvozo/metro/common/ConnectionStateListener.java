package com.garvozo.metro.common;

/**
 * Callbacks from a {@link Connection} to whoever watches it.
 */
public interface ConnectionStateListener {

    public void connectionChanged(ConnectionEvent event);

    public void receivedPing();

    public void receivedPing(long pingMillis);

    public void reportError(String errMsg);
}
