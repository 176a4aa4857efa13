package com.garvozo.metro.api;

import java.io.Serializable;

/**
 * Identifies the remote system at the other end of a connection: an id (its UUID, or else its
 * URL) and its system name, which may be learned later. Two ids are equal when their id strings
 * are.
 */
public abstract class RemoteSystemId implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Separates the kind, the id and the system name in the string form, e.g.
     * "uuid|6f1c...|gateway1". Neither a UUID nor a URL contains it.
     */
    private static final String SEPARATOR = "|";

    public final String id;
    private final String kind;
    private String systemName;

    protected RemoteSystemId(String kind, String id, String systemName) {
        this.kind = kind;
        this.id = id;
        this.systemName = systemName;
    }

    /**
     * Reads the form written by toString.
     */
    public static RemoteSystemId parse(String s) {
        // The backslash makes "|" literal in the regex, and limit 3 leaves any "|" in the system
        // name inside parts[2].
        String[] parts = s.split("\\" + SEPARATOR, 3);
        // Any kind other than "uuid" is read as a URL id.
        return RemoteSystemIdUUID.KIND.equals(parts[0])
            ? new RemoteSystemIdUUID(parts[1], parts[2])
            : new RemoteSystemIdURL(parts[1], parts[2]);
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    @Override
    public boolean equals(Object o) {
        // Kind and system name are ignored, so a UUID id and a URL id with the same string are
        // equal.
        return o instanceof RemoteSystemId other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return kind + SEPARATOR + id + SEPARATOR + systemName;
    }
}
