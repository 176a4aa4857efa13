/*
 * Describes one link to a remote system: besides handling transport messages as a Transport, it
 * reports its remote id, direction, type, status, serializer and properties, accepts state
 * listeners and can be shut down.
 */
package com.garvozo.metro.common;

import com.garvozo.metro.api.RemoteSystemId;

import java.util.Optional;
import java.util.Properties;

public interface Connection extends Transport<TransportMessage> {

    public enum Direction {
        Incoming,
        Outgoing
    }

    public RemoteSystemId getId();

    public Connection.Direction getDirection();

    public String getConnectionType();

    public void addConnectionStateListener(ConnectionStateListener listener);

    public void removeConnectionStateListener(ConnectionStateListener listener);


    public ConnectionEvent.ConnectStatus getStatus();

    public void shutdown(boolean immediate, String reason);

    public Optional<String> getRemoteNetworkAddress();

    public String getSerializer();

    public boolean allowsJavaSerialization();

    public Optional<Properties> getConnectionProperties();

    /**
     * Optional because a connection need not be tied to a factory.
     */
    public Optional<ConnectionFactory> getFactory();
}
