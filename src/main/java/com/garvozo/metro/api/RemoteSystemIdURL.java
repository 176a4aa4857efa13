package com.garvozo.metro.api;

/**
 * A remote system known only by the URL it is reached at.
 */
public class RemoteSystemIdURL extends RemoteSystemId {
    /**
     * The kind in the string form; parse falls back to it.
     */
    static final String KIND = "url";

    public RemoteSystemIdURL(String url, String systemName) {
        super(KIND, url, systemName);
    }
}
