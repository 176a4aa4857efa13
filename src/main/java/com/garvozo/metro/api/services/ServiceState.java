package com.garvozo.metro.api.services;

import com.garvozo.metro.api.ServerState;

/**
 * The state of a service on a remote server. Sent by ordinal, so the order is part of the wire
 * format.
 */
public enum ServiceState {
    Unknown,
    Available,
    NotDefined,
    ServerUnavailable;

    /**
     * The state after the server moved to serverState: ServerUnavailable while the server is not
     * connected, Unknown once it is connected again, otherwise this state.
     */
    public ServiceState updateFor(ServerState serverState) {
        // Any state other than Connected, Waiting included, makes every service ServerUnavailable.
        if (serverState != ServerState.Connected) {
            return ServerUnavailable;
        }
        // A reconnected server's services are Unknown until learned again; other states are kept.
        return this == ServerUnavailable ? Unknown : this;
    }
}
