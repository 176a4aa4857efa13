package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;

/**
 * No connection or route leads to the target server.
 */
public class NoRouteToServerException extends ApplicationException {
    public NoRouteToServerException(String serverId) {
        // Shares REMOTE_NOT_AVAILABLE with ServerUnavailableException; only the message tells them
        // apart.
        super(String.format("No route to server '%s'.", serverId), ErrorCodes.REMOTE_NOT_AVAILABLE);
    }
}
