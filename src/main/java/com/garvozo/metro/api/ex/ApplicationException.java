package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;

/**
 * A failure in handling a message whose error code is sent back to the caller in the error header.
 */
public class ApplicationException extends Exception {
    private final ErrorCodes errorCode;

    public ApplicationException(String msg, ErrorCodes errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public ApplicationException(String msg, Throwable cause, ErrorCodes errorCode) {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    /**
     * The numeric code put in the error header; a null errorCode throws here.
     */
    public short getErrorNum() {
        return errorCode.getCode();
    }
}
