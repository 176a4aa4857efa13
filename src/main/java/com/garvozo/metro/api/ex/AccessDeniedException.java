package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;

/**
 * The security manager refused access to an entity or method.
 */
public class AccessDeniedException extends ApplicationException {
    public AccessDeniedException(String msg) {
        // Sent back as ACCESS_DENIED in the error header.
        super(msg, ErrorCodes.ACCESS_DENIED);
    }
}
