package com.garvozo.metro.api;

import java.io.Serializable;
import java.util.Objects;

/**
 * The address of a server in the gateway network: the gateway's name and, for a redundant pair,
 * which member of the pair. Two ids are equal when both parts are.
 */
public final class ServerId implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Separates the name from the role in the encoded form, e.g. "gw1:Backup".
     */
    private static final char ROLE_SEPARATOR = ':';

    public enum Role {
        Unspecified,
        Master,
        Backup;

        public boolean isRedundant() {
            return this != Unspecified;
        }
    }

    /**
     * Sent by ordinal, so the order is part of the wire format.
     */
    public enum ActivityLevel {
        Basic,
        Active
    }

    private final String serverName;
    private final Role role;

    public ServerId(String serverName) {
        this(serverName, Role.Unspecified);
    }

    public ServerId(String serverName, Role role) {
        this.serverName = serverName;
        this.role = role;
    }

    /**
     * Reads the form written by toEncodedString. Null or "" gives null.
     */
    public static ServerId fromString(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        // lastIndexOf, so a name that itself contains ":" keeps it, e.g. "a:b:Backup" gives name
        // "a:b" and Backup.
        int sep = encoded.lastIndexOf(ROLE_SEPARATOR);
        // sep > 0 keeps a leading ":" as part of the name rather than giving an empty name.
        if (sep > 0) {
            String suffix = encoded.substring(sep + 1);
            for (Role r : Role.values()) {
                // Only Master and Backup are matched; a suffix such as ":Unspecified" or ":x"
                // stays part of the name.
                if (r.isRedundant() && r.name().equals(suffix)) {
                    return new ServerId(encoded.substring(0, sep), r);
                }
            }
        }
        return new ServerId(encoded);
    }

    public String getServerName() {
        return serverName;
    }

    public Role getRole() {
        return role;
    }

    /**
     * The same gateway with no role: the id of the redundant pair as a whole.
     */
    public ServerId getRootServerId() {
        // A new instance on each call; compare it with equals, not ==.
        return new ServerId(serverName, Role.Unspecified);
    }

    /**
     * Whether a message addressed to target is for this server: target is this id, or the root id
     * of this gateway. The other member of a redundant pair is not compatible.
     */
    public boolean isCompatibleForTarget(ServerId target) {
        // A backup accepts messages for "gw1:Backup" or "gw1", but not for "gw1:Master". A null
        // target throws NullPointerException.
        return equals(target) || (target.role == Role.Unspecified && serverName.equals(target.serverName));
    }

    /**
     * The wire form, read back by fromString: the name, followed by ":" and the role when it has one.
     */
    public String toEncodedString() {
        // Unspecified gives the bare name, which fromString reads back as Unspecified.
        return role.isRedundant() ? serverName + ROLE_SEPARATOR + role.name() : serverName;
    }

    /**
     * The name, followed by the role in parentheses when it has one.
     */
    public String toDescriptiveString() {
        return role.isRedundant() ? String.format("%s (%s)", serverName, role) : serverName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerId other && serverName.equals(other.serverName) && role == other.role;
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverName, role);
    }

    /**
     * The encoded form, so it can be sent as a header and read back with fromString.
     */
    @Override
    public String toString() {
        return toEncodedString();
    }
}
