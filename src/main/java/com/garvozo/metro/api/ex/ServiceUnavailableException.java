package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;

/**
 * A service was asked for while it was not available; the cause, if any, tells why.
 */
public class ServiceUnavailableException extends ApplicationException {
    public ServiceUnavailableException(String serviceId, Throwable cause) {
        // Always UNKNOWN_SERVICE, whatever the cause; cause may be null.
        super(String.format("Service '%s' is not available.", serviceId), cause, ErrorCodes.UNKNOWN_SERVICE);
    }
}
