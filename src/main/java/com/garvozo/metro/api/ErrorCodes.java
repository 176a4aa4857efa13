package com.garvozo.metro.api;

/**
 * Error codes sent to the remote side in the lower 16 bits of an error header's subcode.
 */
public enum ErrorCodes {
    GENERAL_PROTOCOL_EXCEPTION(1),
    WRONG_METRO_PROTOCOL(2),
    WRONG_PROTOCOL_VERSION(3),
    LOCAL_IO_EXCEPTION(4),
    WEBSOCKET_WRITE_FAIL(5),
    ACK_NOT_RECEIVED(6),
    REMOTE_NOT_AVAILABLE(7),
    REMOTE_HTTP_RESPONSE_ERROR(8),
    INIT_PROPERTY_MISSING(9),
    UNKNOWN_INTENT(10),
    UNKNOWN_SERVICE(11),
    ACCESS_DENIED(12);

    private final short code;

    ErrorCodes(int code) {
        // Codes must fit in a short and stay unique; getByCode returns the first match.
        this.code = (short) code;
    }

    public short getCode() {
        return code;
    }

    /**
     * Never null: an unknown code is reported as GENERAL_PROTOCOL_EXCEPTION.
     */
    public static ErrorCodes getByCode(short code) {
        for (ErrorCodes c : values()) {
            if (c.code == code) {
                return c;
            }
        }
        // Any unmatched code, including 0, falls back here.
        return GENERAL_PROTOCOL_EXCEPTION;
    }
}
