package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;

/**
 * The remote side reported an error for a message this side sent; only the error code and the
 * message text come back.
 */
public class RemoteException extends Exception {
    private final ErrorCodes errorCode;
    private final String senderId;
    private final short messageId;

    public RemoteException(String msg, ErrorCodes errorCode, String senderId, short messageId) {
        super(msg);
        this.errorCode = errorCode;
        this.senderId = senderId;
        this.messageId = messageId;
    }

    public short getErrorNum() {
        // The code the remote side reported, in the same ErrorCodes numbering as local failures.
        return errorCode.getCode();
    }
}
