package com.garvozo.metro.api;

/**
 * A remote system known by its UUID.
 */
public class RemoteSystemIdUUID extends RemoteSystemId {
    /**
     * The kind parse checks for to rebuild a RemoteSystemIdUUID.
     */
    static final String KIND = "uuid";

    public RemoteSystemIdUUID(String uuid, String systemName) {
        super(KIND, uuid, systemName);
    }
}
