/*
 * Keeps one process-wide table of connection factories keyed by id, together with lifecycle
 * listeners and a security plugin handed to those factories. A factory built from a class is
 * initialized, given the plugin and every registered listener. Replacing an id deinitializes the
 * old factory, and between two WebSocket factories the old servlet factory is carried over first.
 * Listeners added or removed later are applied to every current factory too. The synchronized
 * map's lock also guards the listener list.
 */
package com.garvozo.metro.common;

import com.garvozo.metro.api.security.SecurityPlugin;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.jspecify.annotations.Nullable;

public class ConnectionFactoryRegistry {

    private static final ConnectionFactoryRegistry INSTANCE = new ConnectionFactoryRegistry();

    private final Map<String, ConnectionFactory> factories = Collections.synchronizedMap(new HashMap<>());
    private final List<ConnectionLifecycleListener> listeners = new ArrayList<>();
    private @Nullable SecurityPlugin connectionSecurityPlugin;

    public static ConnectionFactoryRegistry get() { return INSTANCE; }

    /**
     * Stores the factory as given: it is not initialized, not given the plugin or listeners, and
     * any factory already under this id is replaced without being deinitialized.
     */
    public void addFactory(String id, ConnectionFactory factory) {
        factories.put(id, factory);
    }

    public void addFactory(String id, Class<? extends ConnectionFactory> factoryClass, Properties factorySettings) throws Exception {
        var factory = factoryClass.newInstance();
        factory.initialize(factorySettings);
        // Uses the plugin set at this moment, which may be null; a later
        // setConnectionSecurityPlugin does not reach factories already added.
        factory.setConnectionSecurityPlugin(connectionSecurityPlugin);
        synchronized (factories) {
            var prev = factories.put(id, factory);
            if (prev != null) {
                /* WebSockets are special since they register with the servlet.**/
                if (factory instanceof WebSocketFactory && prev instanceof WebSocketFactory) {
                    WebSocketFactory newWSFactory = (WebSocketFactory)factory;
                    WebSocketFactory prevWSFactory = (WebSocketFactory)prev;
                    Optional<JettyWebSocketServletFactory> servletOpt = prevWSFactory.getServletFactory();
                    // Skipped when the old factory holds no servlet factory.
                    servletOpt.ifPresent(newWSFactory::configureServletFactory);
                }
                // The old factory is deinitialized only after the new one is in the map and has
                // taken over the servlet factory.
                prev.deInitialize();
            }
            /* Add any listeners to the factory.**/
            listeners.forEach(factory::addConnectionLifecycleListener);
        }
    }

    public ConnectionFactory getFactory(String id) {
        return factories.get(id);
    }

    /**
     * This is the live view of the synchronized map, so callers iterating it should hold the map's
     * lock.
     */
    public Collection<ConnectionFactory> getFactories() {
        return factories.values();
    }

    public void addConnectionLifecycleListener(ConnectionLifecycleListener listener) {
        synchronized (factories) {
            listeners.add(listener);
            factories.values().forEach(f -> f.addConnectionLifecycleListener(listener));
        }
    }

    public void removeConnectionLifecycleListener(ConnectionLifecycleListener listener) {
        synchronized (factories) {
            listeners.remove(listener);
            factories.values().forEach(f -> f.removeConnectionLifecycleListener(listener));
        }
    }

    /**
     * Factories stay in the map after being deinitialized.
     */
    public void shutdown() {
        factories.values().forEach(ConnectionFactory::deInitialize);
    }

    public void setConnectionSecurityPlugin(SecurityPlugin plugin) {
        connectionSecurityPlugin = plugin;
    }
}
