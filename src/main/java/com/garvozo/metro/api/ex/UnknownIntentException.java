/*
 * Application exception for an intent name not found on this server; it keeps the name, reports
 * UNKNOWN_INTENT and names the requesting server in its message.
 */
package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.ServerId;

/**
 * An intent was requested that is not found on this server.
 */
public class UnknownIntentException extends ApplicationException {
    private String intentName;
    public UnknownIntentException(String intentName, ServerId serverId) {
        // serverId must be non-null, because its toDescriptiveString is called while the message
        // is built.
        super(String.format("Intent \'%s\' not found on this server. Request was made from \'%s\'.",
            intentName, serverId.toDescriptiveString()), ErrorCodes.UNKNOWN_INTENT);
        this.intentName = intentName;
    }


    public String getIntentName() {
        return intentName;
    }
}
