/*
 * Application exception for an intent name no longer present on this server; it keeps the name,
 * reports UNKNOWN_INTENT and names the requesting server in its message.
 */
package com.garvozo.metro.api.ex;

import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.ServerId;

public class IntentRemovedException extends ApplicationException {
    private final String intentName;

    public IntentRemovedException(String intentName, ServerId serverId) {
        super(String.format("Intent \'%s\' no longer exists on this server. Request was made from \'%s\'.",
            intentName, serverId.toDescriptiveString()), ErrorCodes.UNKNOWN_INTENT);
        this.intentName = intentName;
    }

    public String getIntentName() {
        return this.intentName;
    }
}
