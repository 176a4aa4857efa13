/*
 * Starts and stops one network node from a flat set of string settings. start creates a trust list
 * on its own single-thread executor and installs it as the process-wide client default. It then
 * starts the central manager and registers it with the shared ConnectionFactoryRegistry together
 * with the websocket factory, and brings up Jetty with the servlets that factory needs. Last, it
 * dials each configured remote node. stop undoes these steps and clears both process-wide slots,
 * so that another start can run in the same JVM. main loads the settings from a file, adds a
 * shutdown hook that calls stop, and blocks on Jetty.
 */
package com.garvozo.metro;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.security.SecurityManager;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.impl.protocol.websocket.WebSocketProperties;
import com.garvozo.metro.impl.protocol.websocket.servlet.ServletInstallExternal;
import com.garvozo.metro.impl.security.DefaultSecurityManager;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts one gateway network node, doing what the host gateway does: it creates the central manager, registers
 * the websocket connection factory, serves its servlets with Jetty and dials the remote nodes of its settings.
 * <p>
 * Besides the keys that {@link WebSocketFactory#initialize} and {@link WebSocketFactory#createConnection} read,
 * the settings hold {@value WebSocketProperties#PROP_SSL_ACCEPTED_CERTS_PATH} (the trust-list folder),
 * {@value #REMOTE_URLS} (comma-separated URLs of the nodes to dial) and {@value #PROXY_MAX_DEPTH}.
 */
public class MetroNode {
    /**
     * The dialing list shares its key with the single-URL setting of one connection, which is why
     * start strips it from the factory settings and passes each URL separately.
     */
    public static final String REMOTE_URLS = WebSocketProperties.PROP_REMOTE_URL;
    /**
     * When the key is absent, -1 is passed on to the route manager unchanged; a value that is not
     * an integer makes start throw NumberFormatException.
     */
    public static final String PROXY_MAX_DEPTH = "proxy.max.depth";

    private static final Logger logger = LoggerFactory.getLogger("metro.MetroNode");

    private final CentralManagerImpl centralManager;
    private final SecurityManager securityManager;
    private final Server jetty;
    /**
     * The node owns this executor, and stop shuts it down after closing the trust list that runs
     * on it.
     */
    private final ExecutorService trustListExecutor;
    private final GatewayNetworkTrustListManager trustList;

    private MetroNode(CentralManagerImpl centralManager, SecurityManager securityManager, Server jetty,
                      ExecutorService trustListExecutor, GatewayNetworkTrustListManager trustList) {
        this.centralManager = centralManager;
        this.securityManager = securityManager;
        this.jetty = jetty;
        this.trustListExecutor = trustListExecutor;
        this.trustList = trustList;
    }

    /**
     * Starts a node with the given settings and returns it running.
     */
    public static MetroNode start(Properties settings) throws Exception {
        MetricRegistry metrics = new MetricRegistry();
        ExecutorService trustListExecutor = Executors.newSingleThreadExecutor();
        // The accepted-certs path is required: Path.of throws NullPointerException when the
        // property is missing. A relative path is resolved against the working directory.
        var trustList = new GatewayNetworkTrustListManager(trustListExecutor,
            Path.of(settings.getProperty(WebSocketProperties.PROP_SSL_ACCEPTED_CERTS_PATH)).toAbsolutePath(),
            Executors.defaultThreadFactory(), "client");
        // This default is process-wide; stop sets it back to null.
        GatewayNetworkTrustListManager.setClientDefault(trustList);

        SecurityManager securityManager = new DefaultSecurityManager();
        var centralManager = new CentralManagerImpl(
            ServerId.fromString(settings.getProperty(WebSocketProperties.PROP_LOCAL_SYSTEM_ID)),
            securityManager, metrics,
            (id, direction) -> logger.debug("Connection '{}' ({}) removed", id, direction));
        // The manager is started before its route manager is configured and before it is added as
        // a connection lifecycle listener.
        centralManager.startup();
        centralManager.getRouteManager().setMaxProxyDepth(
            Integer.parseInt(settings.getProperty(PROXY_MAX_DEPTH, "-1")));

        // putAll copies only the entries stored in settings itself, not any default Properties
        // behind it, although getProperty on settings would fall back to those defaults.
        Properties factorySettings = new Properties();
        factorySettings.putAll(settings);
        factorySettings.remove(REMOTE_URLS);
        // The registry object goes in with put rather than setProperty, because it is not a
        // String.
        factorySettings.put(WebSocketProperties.METRIC_REGISTRY_HOOK, metrics);
        ConnectionFactoryRegistry registry = ConnectionFactoryRegistry.get();
        registry.addConnectionLifecycleListener(centralManager);
        registry.addFactory(WebSocketFactory.WS_FACTORY_ID, WebSocketFactory.class, factorySettings);

        // Jetty is started after the factory is registered, and outgoing connections are dialed
        // only once Jetty is up.
        Server jetty = startJetty(settings);

        // The "" default splits to a single blank entry, so no connection is made. For "a, ,b" the
        // blank middle entry is skipped and two connections are created, to "a" and "b", after
        // trimming.
        for (String url : settings.getProperty(REMOTE_URLS, "").split(",")) {
            if (!url.isBlank()) {
                Properties connectionProperties = new Properties();
                connectionProperties.setProperty(WebSocketProperties.PROP_REMOTE_URL, url.trim());
                connectionProperties.setProperty(WebSocketProperties.IS_OUTBOUND, "true");
                registry.getFactory(WebSocketFactory.WS_FACTORY_ID).createConnection(connectionProperties);
            }
        }
        logger.info("Gateway network node '{}' started", centralManager.getServerAddress());
        return new MetroNode(centralManager, securityManager, jetty, trustListExecutor, trustList);
    }

    /**
     * Always adds a plain HTTP connector, and adds a TLS connector on the same host when SSL is
     * enabled. Both serve one servlet context.
     */
    private static Server startJetty(Properties settings) throws Exception {
        Server jetty = new Server();
        // A null host makes the connectors listen on all interfaces.
        String host = settings.getProperty(WebSocketProperties.PROP_HOST);
        ServerConnector http = new ServerConnector(jetty);
        http.setHost(host);
        // The HTTP port is required: Integer.parseInt(null) throws NumberFormatException.
        http.setPort(Integer.parseInt(settings.getProperty(WebSocketProperties.PROP_HTTP_PORT)));
        jetty.addConnector(http);
        // parseBoolean is true only for "true" in any letter case; any other value leaves just the
        // HTTP connector.
        if (Boolean.parseBoolean(settings.getProperty(WebSocketProperties.PROP_USE_SSL, "false"))) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(settings.getProperty(WebSocketProperties.PROP_SSL_KEYSTORE_PATH));
            ssl.setKeyStorePassword(settings.getProperty(WebSocketProperties.PROP_SSL_KEYSTORE_PASSWORD));
            ssl.setCertAlias(settings.getProperty(WebSocketProperties.PROP_SSL_KEYSTORE_CERT_ALIAS, "metro-key"));
            HttpConfiguration httpsConfig = new HttpConfiguration();
            // false turns off Jetty's check that the request's host matches the SNI name of the
            // certificate.
            httpsConfig.addCustomizer(new SecureRequestCustomizer(false));
            // The connection goes through TLS first and then to the HTTP/1.1 handler named by
            // "http/1.1".
            ServerConnector https = new ServerConnector(jetty, new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(httpsConfig));
            https.setHost(host);
            https.setPort(Integer.parseInt(settings.getProperty(WebSocketProperties.PROP_HTTPS_PORT)));
            jetty.addConnector(https);
        }

        ServletContextHandler context = new ServletContextHandler();
        String appPath = settings.getProperty(WebSocketProperties.PROP_APP_PATH);
        // The app path key must be present, because a missing value fails on isEmpty. An empty
        // value maps the context to the root.
        context.setContextPath(appPath.isEmpty() ? "/" : appPath);
        // Enables Jetty websocket support in the context before the servlets are added; the null
        // means no extra configuration.
        JettyWebSocketServletContainerInitializer.configure(context, null);
        for (ServletInstallExternal servlet : WebSocketFactory.getRequiredServletsExternal()) {
            // Each servlet is mapped at "/" plus its name under the context path, e.g. name "ws"
            // with app path "/m" serves "/m/ws".
            context.addServlet(servlet.servletClass(), "/" + servlet.name()).setAsyncSupported(true);
        }
        jetty.setHandler(context);
        jetty.start();
        return jetty;
    }

    public CentralManagerImpl getCentralManager() {
        return centralManager;
    }

    /**
     * The security manager that checks access to this node's services; module code registers its security
     * annotation handlers here.
     */
    public SecurityManager getSecurityManager() {
        return securityManager;
    }

    /**
     * Stops the node in the order the host gateway does: the manager, the connection factories, Jetty, the trust list.
     */
    public void stop() throws Exception {
        centralManager.shutdown();
        // The registry's factories are shut down before the manager stops listening to them, so
        // their closing connections still reach the manager.
        ConnectionFactoryRegistry.get().shutdown();
        ConnectionFactoryRegistry.get().removeConnectionLifecycleListener(centralManager);
        // The stopped factory leaves the registry, or the next start in this JVM hands it over a dead servlet factory.
        ConnectionFactoryRegistry.get().getFactories().clear();
        jetty.stop();
        trustList.close();
        // Clears the process-wide default installed by start, so that a later start installs its
        // own trust list.
        GatewayNetworkTrustListManager.setClientDefault(null);
        // shutdownNow interrupts any trust-list task still running and drops queued ones.
        trustListExecutor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // args[0] is the path of a properties file; without an argument this throws
        // ArrayIndexOutOfBoundsException.
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            settings.load(reader);
        }
        MetroNode node = start(settings);
        // The hook stops the node when the JVM exits; an error during stop is only logged.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.stop();
            } catch (Exception e) {
                logger.warn("Error while stopping the node", e);
            }
        }));
        // Blocks the main thread until Jetty stops.
        node.jetty.join();
    }
}
