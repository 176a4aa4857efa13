/*
 * Holds one route to a server: its address, hop distance, optional path text and the serializer
 * settings it advertises, as a serializable value. Routes order by server name, then by distance
 * when addresses match, while equality and hashing use all five fields.
 */
package com.garvozo.metro.impl;

import com.garvozo.metro.api.ServerId;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Details about paths between servers.
 *
 */
public class ServerRouteDetails implements Serializable, Comparable {

    private static final long serialVersionUID = -150151089581073111L;
    private ServerId serverAddress;
    private int routeDistance;
    private String routePath;
    // Objects from peers that predate these fields arrive with null and false.
    private String serializer;
    private boolean allowsJavaSerialization;

    /**
     * Leaves routePath null, which reads back as an empty string.
     */
    public ServerRouteDetails(String serializer, boolean allowsJavaSerialization, ServerId serverAddress, int routeDistance) {
        this.serializer = serializer;
        this.allowsJavaSerialization = allowsJavaSerialization;
        this.serverAddress = serverAddress;
        this.routeDistance = routeDistance;
    }

    public ServerRouteDetails(String serializer, boolean allowsJavaSerialization, ServerId serverAddress, int routeDistance, String routePath) {
        this(serializer, allowsJavaSerialization, serverAddress, routeDistance);
        this.routePath = routePath;
    }

    public ServerId getServerAddress() {
        return serverAddress;
    }

    public int getRouteDistance() {
        return routeDistance;
    }

    public String getSerializer() {
        return serializer;
    }

    public boolean allowsJavaSerialization() {
        return allowsJavaSerialization;
    }

    /**
     * Null reads as "" here, but equals and hashCode use the raw field, so a null path and an
     * empty path are not equal.
     */
    public String getRoutePath() { return StringUtils.defaultString(routePath); }

    @Override
    public int compareTo(Object o) {
        // A null or non-route argument compares as 0 rather than throwing.
        if (o == null || !(o instanceof ServerRouteDetails))
            return 0;
        else {
            ServerRouteDetails other = (ServerRouteDetails) o;
            // For the same address, shorter routes sort first: distance 2 against 5 gives a
            // negative result.
            if (this.getServerAddress().equals(other.getServerAddress()))
                return Integer.valueOf(this.routeDistance).compareTo(other.getRouteDistance());
            else
                return this.getServerAddress().getServerName().compareTo(other.getServerAddress().getServerName());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerRouteDetails that = (ServerRouteDetails) o;
        return routeDistance == that.routeDistance &&
                serverAddress.equals(that.serverAddress) &&
                Objects.equals(routePath, that.routePath) &&
                Objects.equals(serializer, that.serializer) &&
                allowsJavaSerialization == that.allowsJavaSerialization;
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverAddress, routeDistance, routePath, serializer, allowsJavaSerialization);
    }

    @Override
    public String toString() {
        // With distance 3 and path "a-b" this prints the address, then "/3/[a-b]"; a blank path
        // drops the bracketed part.
        return String.format("%s/%s%s", serverAddress, routeDistance,
                StringUtils.isBlank(routePath) ? "" : "/[" + routePath +"]");
    }
}
