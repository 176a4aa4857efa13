/*
 * Signals an unconnected target server with REMOTE_NOT_AVAILABLE, the same error code
 * NoRouteToServerException sends.
 */
package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;

/**
 * The target server is not connected.
 */
public class ServerUnavailableException extends ApplicationException {
    public ServerUnavailableException(String serverId) {
        super(String.format("Server '%s' is not available.", serverId), ErrorCodes.REMOTE_NOT_AVAILABLE);
    }
}
