package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;

/**
 * A failure on this side of a connection. Unchecked, so protocol code can throw it without a
 * throws clause; its error code is what the remote side is told.
 */
public class LocalException extends RuntimeException {
    private final ErrorCodes errorCode;

    public LocalException(String msg, ErrorCodes errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public LocalException(String msg, Throwable cause, ErrorCodes errorCode) {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    public short getErrorNum() {
        // Same ErrorCodes numbering as ApplicationException, so local and application errors share
        // one code space.
        return errorCode.getCode();
    }
}
