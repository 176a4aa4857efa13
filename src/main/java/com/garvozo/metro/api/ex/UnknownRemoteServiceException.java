/*
 * Application exception with code UNKNOWN_SERVICE, built either from a service name plus a server
 * or from a cause plus the requesting server.
 */
package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.ServerId;

/**
 * A requested service is not available on the target server.
 */
public class UnknownRemoteServiceException extends ApplicationException {
    public UnknownRemoteServiceException(String service, ServerId sourceServer) {
        super(String.format("The service \'%s\' is not available on the target server \'%s\'.",
            service, sourceServer.toDescriptiveString()), ErrorCodes.UNKNOWN_SERVICE);
    }

    /**
     * This form keeps the cause for the stack trace, but its message names no service, only the
     * requesting server's description.
     */
    public UnknownRemoteServiceException(Throwable t, ServerId serverId) {
        super(String.format("Service is not available. Request was made from \'%s\'.",
            serverId.toDescriptiveString()), t, ErrorCodes.UNKNOWN_SERVICE);
    }
}
