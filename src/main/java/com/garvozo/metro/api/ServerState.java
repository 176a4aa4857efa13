package com.garvozo.metro.api;

/**
 * The state of a server as seen from this one.
 */
public enum ServerState {
    NotDefined,
    Defined_NeverConnected,
    Waiting,
    Connected,
    NotConnected,
    Incompatible;

    /**
     * Only Connected counts; Waiting and Defined_NeverConnected are not connected.
     */
    public boolean connected() {
        return this == Connected;
    }
}
