package com.garvozo.metro.common;

import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.security.SecurityPlugin;

import java.util.Collection;
import java.util.Properties;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Creates and owns the connections of one transport kind. Implementations need a public no-argument constructor:
 * {@link ConnectionFactoryRegistry} instantiates them by class.
 */
public interface ConnectionFactory {

    /**
     * Settings for the whole factory, unlike the per-connection properties of createConnection.
     */
    public void initialize(Properties factorySettings) throws Exception;

    public void deInitialize();

    public Connection createConnection(Properties connectionProperties);

    public void destroyConnection(RemoteSystemId connectionId, String reason);

    public Collection<Connection> getAvailableConnections();

    public void addConnectionLifecycleListener(ConnectionLifecycleListener listener);

    public void removeConnectionLifecycleListener(ConnectionLifecycleListener listener);

    public CloseableHttpClient getHttpClient();

    public void setConnectionSecurityPlugin(SecurityPlugin plugin);
}
