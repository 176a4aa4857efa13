/*
 * Application exception with code UNKNOWN_SERVICE, built either from a service name plus the
 * requesting server or from a cause plus that server.
 */
package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.ServerId;

/**
 * Target of a service call did not have the requested service registered.
 */
public class UnknownServiceException extends ApplicationException {
    /**
     * Set only by the name-based constructor; the cause-based constructor leaves it null, so
     * getService then returns null.
     */
    private String service;
    public UnknownServiceException(String service, ServerId sourceServer) {
        super(String.format("The service \'%s\' is not registered on the target server. Request was made from \'%s\'.",
            service, sourceServer.toDescriptiveString()), ErrorCodes.UNKNOWN_SERVICE);
        this.service = service;
    }

    /**
     * Keeps the cause and names only the requesting server; the service field stays unset.
     */
    public UnknownServiceException(Throwable t, ServerId serverId) {
        super(String.format("Service is not available. Request was made from \'%s\'.",
            serverId.toDescriptiveString()), t, ErrorCodes.UNKNOWN_SERVICE);
    }

    public String getService() {
        return service;
    }
}
