/*
 * Creates, tracks and tears down gateway network connections that run over websockets. It acts
 * both as the server-side creator that vets incoming upgrade requests and as the builder of
 * connections from property sets. initialize must run first: it reads the factory settings, builds
 * the metric registries, the ping scheduler, the bounded data channel pool and the pooled HTTP
 * client with its TLS setup, and schedules temp file cleanup; deInitialize reverses this.
 * Connections live in two concurrent maps, incoming and outgoing, keyed by remote system id, and
 * lifecycle listeners hear of creation and destruction. Two caches correlate traffic, pending
 * messages and pending acks, each pruned on a timer that is only checked when an entry is removed.
 */
package com.garvozo.metro.impl.protocol.websocket;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.SystemProps;
import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RemoteSystemIdURL;
import com.garvozo.metro.api.RemoteSystemIdUUID;
import com.garvozo.metro.api.ex.LocalException;
import com.garvozo.metro.api.security.SecurityPlugin;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactory;
import com.garvozo.metro.common.ConnectionLifecycleListener;
import com.garvozo.metro.impl.MetroExecutors;
import com.garvozo.metro.impl.protocol.ProtocolLogger;
import com.garvozo.metro.impl.protocol.websocket.servlet.DataChannelServlet;
import com.garvozo.metro.impl.protocol.websocket.servlet.DummyWSControlServlet;
import com.garvozo.metro.impl.protocol.websocket.servlet.DummyWSDataServlet;
import com.garvozo.metro.impl.protocol.websocket.servlet.ServletInstallExternal;
import com.garvozo.metro.impl.protocol.websocket.servlet.WebSocketControlServlet;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;
import com.garvozo.metro.pki.GatewayNetworkTrustManager;
import com.garvozo.metro.utils.IOUtils;
import com.garvozo.metro.utils.MetroFileUtils;
import com.garvozo.metro.utils.StringUtils;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.IdleConnectionEvictor;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Serves as the transport's ConnectionFactory and, once configureServletFactory registers it, as
 * the Jetty creator that decides whether each websocket upgrade request becomes a MetroWebSocket.
 */
public class WebSocketFactory implements ConnectionFactory, JettyWebSocketCreator {
    public static final String HTTP_GET_MSG_ID = "id";
    public static final String HTTP_GET_CONNECTION_ID = "connectionId";
    public static final String PARAM_UUID = "uuid";

    public static final String WS_LOG_GROUP = "metro.Transports.Websocket";
    public static final String WS_LOG_SERVLET_GROUP = "metro.Transports.Websocket.Servlet";

    public static final String WS_FACTORY_ID = "com.ia.websocket.factory";

    public static final String WS_SERIALIZER_PROTOBUF = "protobuf";
    public static final String WS_SERIALIZER_JAVA = "java";

    /**
     * Query string for upgrade requests; its four placeholders fill, in order, the name, uuid,
     * serializer and url parameters that createWebSocket reads back on the receiving side, and
     * ping-pong is always asked for as true.
     */
    public static final String WS_UPGRADE_REQ =
        "?name=%s&uuid=%s&serializer=%s&url=%s&pingpong=true";

    public static final String WS_UPGRADE_PARAM_NAME = "name";
    public static final String WS_UPGRADE_PARAM_URL = "url";
    public static final String WS_UPGRADE_PARAM_SERIALIZER = "serializer";
    public static final String WS_UPGRADE_PARAM_PINGPONG = "pingpong";

    public static final String LOG_GROUP = "metro.Transports";

    public static final String LOG_HANDLER_GROUP = "metro.Transports.Handler";

    /**
     * Response header in which createWebSocket sends back this gateway's id as a
     * RemoteSystemIdUUID string.
     */
    public static final String WS_HEADER_SYSTEM_ID = "remoteSystemId";

    /**
     * System property giving the thread count of the ping scheduler, read once in initialize with
     * a default of 3.
     */
    public static final String PING_THREADS_SYSPROP = "ignition.metro.pingexecutor.threads";

    /**
     * Path fragment that, when found in an incoming remote URL, makes createWebSocket refuse the
     * upgrade with LEGACY_CONNECT_ERROR.
     */
    private static final String LEGACY_URL_PATH = "/main/system";
    private static final String LEGACY_CONNECT_ERROR = "Gateway must be platform version 8.0 or later";

    private static final String JAVA_SERIALIZATION_DISABLED_ERROR = "Java serialization on the gateway is disabled";
    private ProtocolLogger logger;

    // receiver side
    private JettyWebSocketServletFactory servletFactory;
    /**
     * Client TLS settings for outgoing websockets, built by createSslContextFactory during
     * initialize and given to each WebSocketClient that getWebSocketClient creates.
     */
    private SslContextFactory.Client websocketSSLFactory;

    private PoolingHttpClientConnectionManager httpPool;
    /**
     * Created lazily by getWebSocketClient and set back to null by destroyConnection once both
     * connection maps are empty, so a later call builds and starts a new client.
     */
    private WebSocketClient wsClient;
    private CloseableHttpClient httpClient;
    private IdleConnectionEvictor idleEvictor;

    /**
     * Subject of the local keystore certificate, captured while initialize builds the HTTP socket
     * factory registry.
     */
    protected X500Principal localPrincipal;

    protected ScheduledExecutorService pingExecutor;

    /**
     * Handle of the periodic temp file cleanup task; stays null when tempFileMaxAgeHours is zero
     * or negative, and deInitialize cancels it.
     */
    private ScheduledFuture<?> cleanupFuture;

    private ThreadPoolExecutor dataChannelServletPool;
    /**
     * Kept as fields so the QueueMaxSize and ThreadsMax gauges can report the values read at
     * initialize.
     */
    private int dataChannelQueueSize;
    private int dataChannelThreadPoolMaxSize;

    /**
     * Format for pending message keys: connection id, two underscores, message id, so connection
     * "gw-a" and message 42 give "gw-a__42".
     */
    private static final String ALL_PENDING_KEY = "%s__%d";

    protected URL localUrl;
    protected URL localUrlSsl;
    protected String localHost;
    protected int localHttpPort;
    protected int localHttpsPort;
    protected String localAppPath;
    protected boolean useSsl;
    protected String localSystemId;
    protected String localSystemUUID;
    /**
     * Raised at the start of deInitialize; nothing in this class clears it again.
     */
    protected boolean isShutdown;
    protected boolean allowJavaSerialization;

    protected MetricRegistry publicMetricRegistry;
    protected MetricRegistry internalMetricRegistry;

    protected Properties factorySettings;

    /**
     * Both maps are keyed by remote system id; deInitialize copies each one before clearing it, so
     * the shutdown loop never walks a map that is being changed.
     */
    protected final Map<RemoteSystemId, Connection> outgoing = new ConcurrentHashMap<>();
    protected final Map<RemoteSystemId, Connection> incoming = new ConcurrentHashMap<>();

    // pending messages awaiting a response
    protected final Cache<String, PendingMessage> allPendingMessages =
        CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build();

    // When true all pending messages that are older than 'allPendingMessagesExpirationSeconds'
    // are removed from the cache on a configurable interval
    private final boolean allPendingMessagesCleanupEnabled = (Boolean) SystemProps.PENDING_MESSAGE_CLEANUP_ENABLED.getValue();
    private final long allPendingMessagesCleanupFrequencySeconds = (Long) SystemProps.PENDING_MESSAGE_CLEANUP_FREQ.getValue();
    private final long allPendingMessagesExpirationSeconds = (Long) SystemProps.PENDING_MESSAGE_EXPIRATION.getValue();
    /**
     * Computed when the object is built, so the first message cleanup can only happen one full
     * frequency period after construction.
     */
    private Instant nextPendingMessagesCleanup = Instant.now().plusSeconds(allPendingMessagesCleanupFrequencySeconds);
    private Counter pendingMessagesExpiredCounter;

    /**
     * Read from a system property when the object is built, default 3600 seconds; a non-numeric
     * value makes construction throw NumberFormatException.
     */
    private final long tempFileCleanupFrequencySeconds = Long.parseLong(
        System.getProperty("metro.tempFileCleanup.frequencySeconds", "3600")
    );

    protected final List<ConnectionLifecycleListener> listeners = new ArrayList<>();

    /**
     * Starts at 1; getNextMessageId resets it to 0 right after handing out Short.MAX_VALUE.
     */
    protected final AtomicInteger nextMessageId = new AtomicInteger(1);
    /**
     * Seeded from the current time in milliseconds and used only by getNextSessionId.
     */
    private final Random random = new Random(new Date().getTime());

    private @Nullable SecurityPlugin connectionSecurityPlugin;

    /**
     * Keyed only by the short message id, not by connection, so ids from getNextMessageId are the
     * whole key space; like the message cache it ages out entries after an hour without access.
     */
    protected final Cache<Short, TimestampFuture> pendingAck =
        CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build();

    // When true all pending acks that are older than 'pendingAckExpirationSeconds'
    // are removed from the cache on a configurable interval
    private final boolean pendingAckCleanupEnabled = (Boolean) SystemProps.PENDING_ACK_CLEANUP_ENABLED.getValue();
    private final long pendingAckCleanupFrequencySeconds = (Long) SystemProps.PENDING_ACK_CLEANUP_FREQ.getValue();
    private final long pendingAckExpirationSeconds = (Long) SystemProps.PENDING_ACK_EXPIRATION.getValue();
    private Counter pendingAcksExpiredCounter;
    /**
     * As with messages, the first ack cleanup is due one frequency period after construction.
     */
    private Instant nextPendingAckCleanup = Instant.now().plusSeconds(pendingAckCleanupFrequencySeconds);

    /**
     * Raised each time the data channel queue refuses an offer, which happens when it already
     * holds dataChannelQueueSize tasks.
     */
    private Counter queueFullCounter;

    public Optional<JettyWebSocketServletFactory> getServletFactory() {
        return Optional.ofNullable(servletFactory);
    }

    /**
     * Registering this factory as creator makes Jetty send every upgrade handled by that servlet
     * factory through createWebSocket.
     */
    public void configureServletFactory(JettyWebSocketServletFactory servletFactory) {
        this.servletFactory = servletFactory;
        servletFactory.setCreator(this);
    }

    /**
     * Sends the given http status code with the given message
     * and returns null
     *
     */
    private Void sendError(JettyServerUpgradeResponse resp, int statusCode, String message) {
        // Lets a caller reject and leave createWebSocket in one statement, since the method always
        // returns null; an IOException while sending is logged and not rethrown.
        try {
            resp.sendError(statusCode, message);
        } catch (IOException e) {
            logger.error(
                "createWebSocket",
                String.format("Unable to send response status code of %d with message '%s'", statusCode, message),
                e
            );
        }
        return null;
    }

    /**
     * An incoming request has been made to establish a web socket connection.
     * The request is validated and, if valid, a new MetroWebSocket is returned to the caller.
     */
    @Override
    public Object createWebSocket(JettyServerUpgradeRequest req, JettyServerUpgradeResponse resp) {
        // Checks run in a fixed order and the first failure ends the upgrade: scheme against the
        // SSL setting, local port, url parameter, serializer, legacy path, then the security
        // plugin; each rejection returns null after an error response, so no socket is handed to
        // Jetty.
        String methodName = "createWebSocket";

        String                      remoteSystemName = null;
        // Starts as an empty string rather than null, so the isBlank test further down picks the
        // URL-based id when no uuid parameter arrives.
        String                      remoteUuid       = "";
        URL                         remoteSystemUrl;
        MetroWebSocket              newReceiver;

        boolean requestSecure = req.isSecure();

        // When SSL is required, a plain HTTP upgrade gets a 403 even if it came in on the right
        // port.
        if (useSsl && !requestSecure) {
            // SSL is required, so the request must be secure
            logger.debug(methodName, "Incoming insecure websocket upgrade request is not allowed (SSL / TLS is required in settings)");
            return sendError(resp, 403, "Bad scheme");
        }

        HttpServletRequest httpServletRequest = req.getHttpServletRequest();

        // confirm the port
        int requestPort = httpServletRequest.getLocalPort();

        // The expected port follows the request scheme: a secure request must arrive on the
        // configured HTTPS port and a plain one on the HTTP port, so a secure request on 8088 with
        // localHttpsPort 8060 is refused with "Bad port".
        final String protocol;
        final int localPort;
        if (requestSecure) {
            protocol = "https";
            localPort = localHttpsPort;
        }
        else {
            protocol = "http";
            localPort = localHttpPort;
        }

        if (requestPort != localPort) {
            logger.debug(methodName, String.format("Incoming %s request port %d is not allowed (expected %d)", protocol, requestPort, localPort));
            return sendError(resp, 403, "Bad port");
        }

        Map<String, List<String>> params = req.getParameterMap();

        // A missing name parameter is logged but not refused, which leaves remoteSystemName null
        // in the ids and log lines below.
        List<String> nameParts = params.get(WebSocketFactory.WS_UPGRADE_PARAM_NAME);
        if (nameParts == null || nameParts.isEmpty())
            logger.error(methodName,
                String.format("Request parameter '%s' was not sent during web socket connect request", WS_UPGRADE_PARAM_NAME), null);
        else
            remoteSystemName = nameParts.get(0);

        List<String> urlParts = params.get(WebSocketFactory.WS_UPGRADE_PARAM_URL);
        if (urlParts == null || urlParts.isEmpty()) {
            String errorMessage = String.format(
                "Request parameter '%s' was not sent during web socket connect request",
                WS_UPGRADE_PARAM_URL
            );
            logger.error(methodName, errorMessage, null);
            return sendError(resp, 400, errorMessage);
        }

        // If the sent URL does not contain the request's remote address, use the remote address as host
        String remoteSystemUrlStr = urlParts.get(0);
        String remoteAddr = httpServletRequest.getRemoteAddr();
        if (!remoteSystemUrlStr.contains(remoteAddr)) {
            String[] split = remoteSystemUrlStr.split(":");
            remoteSystemUrlStr = split[0] + "://" + remoteAddr + ":" + split[2];
        }

        // The rewritten string, not the raw parameter, is what gets parsed here and later keys a
        // RemoteSystemIdURL.
        try {
            remoteSystemUrl = new URL(remoteSystemUrlStr);
        } catch (MalformedURLException e) {
            logger.error(methodName, String.format("The URL request parameter '%s' is not a valid URL", remoteSystemUrlStr), null);
            return sendError(resp, 400, "The URL request parameter is not a valid URL");
        }

        List<String> uuidParts = params.get(WebSocketFactory.PARAM_UUID);
        if (uuidParts != null && !uuidParts.isEmpty())
            remoteUuid = uuidParts.get(0);

        // Any serializer value other than exactly "protobuf", including none, counts as Java
        // serialization, which is then refused with 403 unless allowJavaSerialization was set in
        // the factory settings.
        List<String> serializerParts = params.get(WebSocketFactory.WS_UPGRADE_PARAM_SERIALIZER);
        String serializer = WS_SERIALIZER_JAVA;

        if (serializerParts != null && !serializerParts.isEmpty() && WS_SERIALIZER_PROTOBUF.equals(serializerParts.get(0)))
            serializer = WS_SERIALIZER_PROTOBUF;

        if (WS_SERIALIZER_JAVA.equals(serializer) && !allowJavaSerialization) {
            if (logger.isDebugEnabled()) {
                logger.debug(methodName, String.format("Incoming connection from gateway '%s' with url='%s' and uuid='%s' " +
                    "uses Java serialization, but Java serialization is disabled on this gateway. Connection is being rejected.",
                    remoteSystemName, remoteSystemUrl, remoteUuid));
            }
            return sendError(resp, 403, JAVA_SERIALIZATION_DISABLED_ERROR);
        }

        // Ping-pong stays off unless the parameter is given; Boolean.parseBoolean turns anything
        // but a case-insensitive "true" into false.
        boolean useJettyPingPong = false;
        List<String> jettyPingPongParts = params.get(WebSocketFactory.WS_UPGRADE_PARAM_PINGPONG);
        if(jettyPingPongParts != null && !jettyPingPongParts.isEmpty()) {
            useJettyPingPong = Boolean.parseBoolean(jettyPingPongParts.get(0));
        }

        logger.debug(methodName, String.format("Incoming connection from: '%s', remoteSystemName='%s', uuid='%s', " +
                "serializer='%s', jettyPingPong='%b'",
            remoteSystemUrl, remoteSystemName, remoteUuid, serializer, useJettyPingPong));

        // Remote URLs containing the legacy /main/system path are rejected,
        // the remote gateway must be platform version 8.0 or later.
        if (!StringUtils.isBlank(remoteSystemUrl.getPath()) && remoteSystemUrl.getPath().contains(LEGACY_URL_PATH)) {
            if (logger.isDebugEnabled()) {
                logger.debug(methodName,
                    "Incoming connection from gateway '%s' with url='%s' and uuid='%s' must be platform version 8.0 or later. Connection is being rejected."
                    .formatted(remoteSystemName, remoteSystemUrl, remoteUuid)
                );
            }
            return sendError(resp, 403, LEGACY_CONNECT_ERROR);
        }

        // A non-blank uuid parameter gives a uuid-keyed id, otherwise the id is keyed by the
        // rewritten url string; either form carries the remote name, which may be null.
        RemoteSystemId remoteSystemId = StringUtils.isBlank(remoteUuid)
            ? new RemoteSystemIdURL(remoteSystemUrlStr, remoteSystemName)
            : new RemoteSystemIdUUID(remoteUuid, remoteSystemName);

        // With no plugin set, every request that passed the checks above is accepted; with one, a
        // reply starting "SecurityFail:" becomes a 403 "Approval required", and a failure to send
        // that reply is ignored before null is returned.
        if (connectionSecurityPlugin != null) {
            String securityMsg = connectionSecurityPlugin.checkConnection(remoteSystemId, String.valueOf(remoteSystemUrl));
            if (securityMsg.startsWith("SecurityFail:")) {
                logger.debug("onConnect", securityMsg);

                try {
                    resp.sendForbidden("Approval required");
                }
                catch (IOException ignored) {
                }
                return null;
            }
        }

        // Client certificates presented on the request are handed to the new socket as they are.
        X509Certificate[] certificates = req.getCertificates();

        // The socket is built with the Incoming direction and records whether the request was
        // secure and which serializer was settled on.
        newReceiver = new MetroWebSocket(
            this, remoteSystemId, remoteSystemUrl,
            Connection.Direction.Incoming, requestSecure, serializer, certificates
        );

        newReceiver.setJettyPingPong(useJettyPingPong);

        // Send the local system id, serializer and ping-pong setting back so the client can read them
        RemoteSystemIdUUID localId = new RemoteSystemIdUUID(getLocalSystemUUID(), getLocalSystemId());
        resp.setHeader(WS_HEADER_SYSTEM_ID, localId.toString());
        resp.setHeader(WS_UPGRADE_PARAM_SERIALIZER, serializer);
        resp.setHeader("pingpong", Boolean.toString(useJettyPingPong));

        return newReceiver;
    }

    /**
     * Creates a new connection. This will either be an outgoing or an incoming connection.
     *
     */
    @Override
    public synchronized Connection createConnection(Properties connectionProperties) {
        // ensure all factory settings are inserted
        factorySettings.forEach((propKey, propValue) -> {
            // Factory settings act as defaults: each key absent from the connection properties is
            // copied in, so a per-connection value always wins, and the caller's Properties object
            // is changed in place.
            if (!connectionProperties.containsKey(propKey)) {
                connectionProperties.put(propKey, propValue);
            }
        });

        // The id is remote.system.id when present, otherwise remote.url, lowercased; a remoteUUID
        // property switches to the uuid form, so remoteUUID "abc" with remote.system.id "GW-B"
        // gives a RemoteSystemIdUUID "abc" named "gw-b".
        String connectionId = connectionProperties.getProperty("remote.system.id",
            connectionProperties.getProperty("remote.url"));

        connectionId = connectionId.toLowerCase();
        String remoteUuid = connectionProperties.getProperty("remoteUUID");
        RemoteSystemId remoteSystemId = remoteUuid == null
            ? new RemoteSystemIdURL(connectionProperties.getProperty("remote.url"), connectionId) :
            new RemoteSystemIdUUID(remoteUuid, connectionId);
        // Null when the caller gave no external servlet context; it is passed to the connection
        // unchanged.
        ServletContext context = (ServletContext) connectionProperties.get("external.servlet.context");

        WebSocketConnection conn;
        conn = new WebSocketConnection(this, connectionProperties, remoteSystemId, context);
        // The connection's own direction picks its map, and listeners are told only after it is
        // stored, so a listener can already find it through the lookup methods.
        addConnection(conn, remoteSystemId);

        fireConnectionCreatedListeners(conn);
        return conn;
    }

    /**
     * Adds the connection to the incoming or outgoing connections
     *
     */
    public synchronized void addConnection(final WebSocketConnection conn, final RemoteSystemId remoteSystemId) {
        // Storing under an id already present replaces the earlier entry in that map.
        if (conn.isIncoming()) {
            putIncomingConnection(remoteSystemId, conn);
        } else {
            putOutgoingConnection(remoteSystemId, conn);
        }
    }

    /**
     * Listeners run one after another on the calling thread, in the order they were added.
     */
    public void fireConnectionCreatedListeners(WebSocketConnection wsConn) {
        listeners.forEach(listener -> listener.connectionCreated(wsConn));
    }

    /**
     * Returns whether the remote system matches the local system, or whether a peer
     * with the same system name or id already exists in the factory.
     */
    public boolean isDuplicate(final RemoteSystemId remoteSystemId) {
        // The local id and uuid are compared in lowercase with case-sensitive equals, so a remote
        // name or id matches only in lowercase; a peer matching this gateway is always a
        // duplicate.
        if (getLocalSystemId().equals(remoteSystemId.getSystemName()) || getLocalSystemUUID().equals(remoteSystemId.id)) {
            // Duplicate - remote system can not have same name or uuid as the local system
            return true;
        }

        // found connection on system name or UUID
        Optional<WebSocketConnection> existingSystemName = getIncomingBySystemName(remoteSystemId.getSystemName());
        // A match on name or id triggers the test, but the answer then depends only on the id
        // match: an id-matched connection is a duplicate only while its status is Running, and a
        // name-only match is always a duplicate.
        Optional<WebSocketConnection> existingID = getIncomingConnection(remoteSystemId);
        if (existingSystemName.isPresent() || existingID.isPresent()) {
            // duplicate unless the connection with the same id is not running
            return existingID.map(WebSocketConnection::getStatus)
                .map(ConnectionEvent.ConnectStatus.Running::equals)
                .orElse(true);
        }

        // Outgoing connections are checked by the same rule, and only when no incoming match was
        // found.
        existingSystemName = getOutgoingBySystemName(remoteSystemId.getSystemName());
        existingID = getOutgoingConnection(remoteSystemId);
        if (existingSystemName.isPresent() || existingID.isPresent()) {
            return existingID.map(WebSocketConnection::getStatus)
                .map(ConnectionEvent.ConnectStatus.Running::equals)
                .orElse(true);
        }
        return false;
    }

    /**
     * Counts the connections from getAvailableConnections, which holds only outgoing ones, whose
     * outgoing remote uuid equals the given id; a single match returns false, two or more return
     * true.
     */
    public boolean isOutgoingDuplicate(final RemoteSystemId remoteIdUuidType) {
        long uuidCount = getAvailableConnections().stream()
            .filter(WebSocketConnection.class::isInstance)
            .map(WebSocketConnection.class::cast)
            .filter(conn -> conn.getOutgoingRemoteUUID().isPresent() && conn.getOutgoingRemoteUUID().get().equals(remoteIdUuidType.id))
            .count();

        return uuidCount > 1;
    }

    /**
     * Same rule by system name: one outgoing connection with this name returns false, two return
     * true.
     */
    public boolean isOutgoingDuplicate(final String gatewayName) {
        long nameCount = getAvailableConnections().stream()
            .filter(WebSocketConnection.class::isInstance)
            .map(WebSocketConnection.class::cast)
            .filter(conn -> gatewayName.equals(conn.getId().getSystemName()))
            .count();

        return nameCount > 1;
    }

    /**
     * Each direction is updated and notified only if it is not already AccessDenied, so repeated
     * calls raise the event once.
     */
    public void setRemoteAccessDenied(final RemoteSystemId remoteId) {
        Optional<WebSocketConnection> senderOpt = getOutgoingConnection(remoteId);
        Optional<WebSocketConnection> receiverOpt = getIncomingConnection(remoteId);

        senderOpt.ifPresent(sender -> {
            if (ConnectionEvent.ConnectStatus.AccessDenied != sender.getStatus()) {
                sender.setStatus(ConnectionEvent.ConnectStatus.AccessDenied, "Sender: remote access was denied");
                sender.notifyConnectionEvent(
                    new ConnectionEvent(
                        sender,
                        ConnectionEvent.ConnectStatus.AccessDenied,
                        "Remote machine has refused connection"
                    )
                );
            }
        });

        receiverOpt.ifPresent(receiver -> {
            if (ConnectionEvent.ConnectStatus.AccessDenied != receiver.getStatus()) {
                receiver.setStatus(ConnectionEvent.ConnectStatus.AccessDenied, "Receiver: remote access was denied");
                receiver.notifyConnectionEvent(
                    new ConnectionEvent(
                        receiver,
                        ConnectionEvent.ConnectStatus.AccessDenied,
                        "Remote machine has refused connection"
                    )
                );
            }
        });
    }

    /**
     * The reverse change only fires from AccessDenied and goes straight to Running; connections in
     * any other status are left as they are.
     */
    public void clearRemoteAccessDenied(final RemoteSystemId remoteId) {
        Optional<WebSocketConnection> senderOpt = getOutgoingConnection(remoteId);
        Optional<WebSocketConnection> receiverOpt = getIncomingConnection(remoteId);

        senderOpt.ifPresent(sender -> {
            if (ConnectionEvent.ConnectStatus.AccessDenied == sender.getStatus()) {
                sender.setStatus(
                    ConnectionEvent.ConnectStatus.Running,
                    "Sender: remote access is now granted"
                );

                sender.notifyConnectionEvent(
                    new ConnectionEvent(
                        sender,
                        ConnectionEvent.ConnectStatus.Running,
                        "Remote machine is now allowing connection"
                    )
                );
            }
        });

        receiverOpt.ifPresent(receiver -> {
            if (ConnectionEvent.ConnectStatus.AccessDenied == receiver.getStatus()) {
                receiver.setStatus(ConnectionEvent.ConnectStatus.Running, "Receiver: remote access is now granted");
                receiver.notifyConnectionEvent(
                    new ConnectionEvent(
                        receiver,
                        ConnectionEvent.ConnectStatus.Running,
                        "Remote machine is now allowing connection"
                    )
                );
            }
        });
    }

    /**
     * Both lists register the same two servlet names, ws-control-servlet and
     * ws-datachannel-servlet, differing only in the classes bound to them; each call returns a new
     * list.
     */
    public static List<ServletInstallExternal> getRequiredServletsExternal() {
        List<ServletInstallExternal> servletsToAdd = new ArrayList<>();
        servletsToAdd.add(new ServletInstallExternal("ws-control-servlet", WebSocketControlServlet.class));
        servletsToAdd.add(new ServletInstallExternal("ws-datachannel-servlet", DataChannelServlet.class));
        return servletsToAdd;
    }

    public static List<ServletInstallExternal> getDummyServletsExternal() {
        List<ServletInstallExternal> toAdd = new ArrayList<>();
        toAdd.add(new ServletInstallExternal("ws-control-servlet", DummyWSControlServlet.class));
        toAdd.add(new ServletInstallExternal("ws-datachannel-servlet", DummyWSDataServlet.class));
        return toAdd;
    }

    public int getLocalHttpPort() {
        return localHttpPort;
    }

    public int getLocalHttpsPort() {
        return localHttpsPort;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    /**
     * Initializes factory data
     *
     */
    @Override
    public void initialize(Properties factorySettings) throws Exception {
        // Stored first because later steps, including initHttpClient and the trust manager's
        // checks, read the settings from this field.
        this.factorySettings = factorySettings;
        this.localSystemId = factorySettings.getProperty("local.system.id");
        // missingProperty always throws LocalException, so initialize stops at the first absent
        // required setting; the logger is created only once local.system.id is known because it
        // tags output with that id.
        if (this.localSystemId == null) missingProperty("local.system.id");
        this.logger = new ProtocolLogger(WS_LOG_GROUP + "." + getClass().getSimpleName(), this.localSystemId);
        this.localSystemUUID = factorySettings.getProperty("localUUID");

        if (this.localSystemUUID == null) missingProperty("localUUID");

        this.localHost = factorySettings.getProperty("webserver.host");
        if (this.localHost == null) missingProperty("webserver.host");

        // The port settings have no default, so a missing or non-numeric value makes
        // Integer.parseInt throw.
        this.localHttpPort = Integer.parseInt(factorySettings.getProperty("webserver.http.port"));
        this.localHttpsPort = Integer.parseInt(factorySettings.getProperty("webserver.https.port"));

        this.useSsl = Boolean.parseBoolean(factorySettings.getProperty("webserver.use.ssl", "false"));

        this.allowJavaSerialization = Boolean.parseBoolean(factorySettings.getProperty("allowJavaSerialization",
            "false"));

        this.localAppPath = factorySettings.getProperty("webserver.app.path");
        if (this.localAppPath == null) missingProperty("webserver.app.path");

        String urlStr = "http://" + localHost + ":" + localHttpPort + localAppPath;
        String urlStrSsl = "https://" + localHost + ":" + localHttpsPort + localAppPath;
        localUrl = new URL(urlStr);
        localUrlSsl = new URL(urlStrSsl);

        // The public registry must come in under metricRegistryHook; the internal one is new on
        // every initialize and holds per-connection meters, fault counters and gauges.
        publicMetricRegistry = (MetricRegistry) factorySettings.get("metricRegistryHook");

        if (publicMetricRegistry == null) {
            missingProperty("metricRegistryHook");
        }

        internalMetricRegistry = new MetricRegistry();

        pendingMessagesExpiredCounter = publicMetricRegistry.counter("gateway-network.pendingMessagesExpired");
        pendingAcksExpiredCounter = publicMetricRegistry.counter("gateway-network.pendingAcksExpired");

        // ensure that the non-protobuf msg counter is registered, remove the counter first in case this is a re-init
        publicMetricRegistry.remove("gateway-network.nonProtobufSerializedMsgs");
        // MetricRegistry.register throws when a name is taken, so each registration here follows a
        // remove, which lets initialize run again on the same registry.
        publicMetricRegistry.register("gateway-network.nonProtobufSerializedMsgs",
                                      ProtobufUtil.getNonProtobufMsgCounter());

        // A non-numeric value in this system property makes initialize throw, unlike the pool
        // reserve timeout, which goes through getSystemProperty.
        int pingThreads = Integer.parseInt(System.getProperty(PING_THREADS_SYSPROP, "3"));
        pingExecutor = Executors.newScheduledThreadPool(pingThreads, TPC.newThreadFactory("ping-executor", "Gateway Network"));

        // Data channel requests run on their own bounded thread pool. Tasks run on the initial threads first,
        // then are queued up to the max queue size, then extra threads are started up to the max thread count;
        // beyond that tasks are rejected.
        dataChannelQueueSize = Integer.parseInt(factorySettings.getProperty("dataChannelQueueSize", "50"));
        // Defaults are 5 initial threads, a queue of 50 and 100 threads at most, so with every
        // thread busy up to 150 tasks are held, 100 running and 50 queued, before submit is
        // refused.
        int dataChannelThreadPoolInitialSize = Integer.parseInt(factorySettings.getProperty("dataChannelThreadPoolInitialSize", "5"));
        dataChannelThreadPoolMaxSize = Integer.parseInt(factorySettings.getProperty("dataChannelThreadPoolMaxSize", "100"));

        queueFullCounter = publicMetricRegistry.counter("gateway-network.datachannel.QueueFullEventCount");
        // ThreadPoolExecutor offers each task beyond the core threads to this queue and starts an
        // extra thread only when the offer fails, so the counter rises both when a thread is added
        // and when the task is finally rejected.
        BlockingQueue<Runnable> dataChannelQueue = new ArrayBlockingQueue<>(dataChannelQueueSize) {
            @Override
            public boolean offer(Runnable r) {
                boolean success = super.offer(r);
                if (!success) {
                    queueFullCounter.inc();
                }
                return success;
            }
        };

        TPC.newThreadFactory("datachannel", "Gateway Network");

        // Threads above the initial count end after 30 seconds idle; AbortPolicy makes
        // asyncRequest throw RejectedExecutionException once queue and threads are both full.
        dataChannelServletPool = new ThreadPoolExecutor(
            dataChannelThreadPoolInitialSize, dataChannelThreadPoolMaxSize,
            30000L,
            TimeUnit.MILLISECONDS,
            dataChannelQueue,
            TPC.newThreadFactory("datachannel", "Gateway Network"),
            new ThreadPoolExecutor.AbortPolicy()  // throw RejectedExecutionException for over max queue size
        );

        // The gauges read the queue length and the current pool size on each poll, while the two
        // limits are values captured at initialize.
        publicMetricRegistry.remove("gateway-network.datachannel.QueuedItems");
        publicMetricRegistry.register("gateway-network.datachannel.QueuedItems",
            (Gauge<Integer>) dataChannelQueue::size
        );

        publicMetricRegistry.remove("gateway-network.datachannel.QueueMaxSize");
        publicMetricRegistry.register("gateway-network.datachannel.QueueMaxSize",
            (Gauge<Integer>) () -> dataChannelQueueSize
        );

        publicMetricRegistry.remove("gateway-network.datachannel.ThreadsCount");
        publicMetricRegistry.register("gateway-network.datachannel.ThreadsCount",
            (Gauge<Integer>) dataChannelServletPool::getPoolSize
        );

        publicMetricRegistry.remove("gateway-network.datachannel.ThreadsMax");
        publicMetricRegistry.register("gateway-network.datachannel.ThreadsMax",
            (Gauge<Integer>) () -> dataChannelThreadPoolMaxSize
        );

        // The HTTP client, both TLS setups and the temp file schedule come last, after the
        // registries they report into exist.
        initHttpClient();
    }

    public MetricRegistry getPublicMetricRegistry() {
        return publicMetricRegistry;
    }

    private void initHttpClient() throws Exception {
        // The Apache client's socket registry is built before Jetty's websocket TLS factory; both
        // draw on the same keystore settings and the same protocol and cipher rules.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = createSocketFactoryRegistry();

        createSslContextFactory();

        httpPool = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

        int httpClientMaxConnections = Integer.parseInt(factorySettings.getProperty("httpClientMaxConnections", "100"));

        // A zero or negative limit is replaced by 100 with an error log instead of failing
        // initialize.
        if (httpClientMaxConnections < 1) {
            // Fall back to the default so the gateway network can still start
            logger.error("initHttpClient", "httpClientMaxConnections setting is illegally set to a value below 1."
                + " The setting is being overridden to 100 to allow the gateway network to start.");
            httpClientMaxConnections = 100;
        }

        // One value serves as both pool total and per-route cap, so a single remote host may take
        // every pooled connection.
        httpPool.setMaxTotal(httpClientMaxConnections);
        httpPool.setDefaultMaxPerRoute(httpClientMaxConnections);

        // Defaults are a 60 second read timeout and a 10 second connect timeout from factory
        // settings, plus a 60 second wait for a free pooled connection from a system property.
        int httpReadTimeout = Integer.parseInt(factorySettings.getProperty("http.read.timeout.millis", "60000"));
        int connectTimeout = Integer.parseInt(factorySettings.getProperty("http.connect.timeout.millis", "10000"));

        int poolReserveTimeout = getSystemProperty("ignition.metro.httpClientReservePoolTimeoutMillis", 60_000);

        RequestConfig defaultRequestConfig =
            RequestConfig.custom()
                         .setConnectTimeout(connectTimeout)
                         .setSocketTimeout(httpReadTimeout)
                         .setConnectionRequestTimeout(poolReserveTimeout)
                         .build();

        httpClient = HttpClients.custom()
                                .setConnectionManager(httpPool)
                                .setDefaultRequestConfig(defaultRequestConfig)
                                .build();

        // Runs on its own background thread from start until deInitialize shuts it down.
        idleEvictor = new IdleConnectionEvictor(httpPool, 30000, TimeUnit.MILLISECONDS);
        idleEvictor.start();

        // remove the pool gauges first in case this is a re-init
        publicMetricRegistry.remove("gateway-network.HttpClientPoolInUse");
        // The three pool gauges report leased connections, requests waiting for one, and the
        // configured maximum, each from the pool's total statistics at poll time.
        publicMetricRegistry.register("gateway-network.HttpClientPoolInUse",
                (Gauge<Integer>) this::getHttpClientPoolLeased
        );

        publicMetricRegistry.remove("gateway-network.HttpClientPoolOverflow");
        publicMetricRegistry.register("gateway-network.HttpClientPoolOverflow",
                (Gauge<Integer>) this::getHttpClientPoolOverflow
        );

        publicMetricRegistry.remove("gateway-network.HttpClientPoolMax");
        publicMetricRegistry.register("gateway-network.HttpClientPoolMax",
                (Gauge<Integer>) this::getHttpClientPoolMax
        );

        // Cleanup is scheduled only for a positive age, such as the default 24 hours; it first
        // runs 300 seconds after initialize and then each tempFileCleanupFrequencySeconds after
        // the previous run ends, on the shared single-thread executor.
        int maxTempFileAgeHours = Integer.parseInt(factorySettings.getProperty("tempFileMaxAgeHours", "24"));
        if (maxTempFileAgeHours > 0) {
            cleanupFuture = MetroExecutors.SharedSingleThreadExecutor.scheduleWithFixedDelay(
                () -> cleanupTempFiles(maxTempFileAgeHours),
                300,
                tempFileCleanupFrequencySeconds,
                TimeUnit.SECONDS
            );
        }
    }

    private Registry<ConnectionSocketFactory> createSocketFactoryRegistry() throws Exception {
        // No defaults are given for the keystore path and password, so both must be set for the
        // file and key loading below to work.
        String keystorePW = factorySettings.getProperty("webserver.ssl.keystore.password");
        File keystoreFile = new File(factorySettings.getProperty("webserver.ssl.keystore.path"));

        KeyStore keyStore;
        // Loaded with the platform default keystore type and unlocked with the same password later
        // used for its keys.
        try (InputStream is = MetroFileUtils.openInputStream(keystoreFile)) {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(is, keystorePW.toCharArray());
            IOUtils.closeQuietly(is);
        }

        // The key managers give the local certificate to servers that ask for client
        // authentication.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, keystorePW.toCharArray());

        // retrieves local cert to grab principal
        X509Certificate localCert = (X509Certificate) keyStore.getCertificate(
            factorySettings.getProperty("webserver.ssl.keystore.cert.alias", "metro-key")
        );
        // The alias defaults to "metro-key", and a certificate must exist under it for the local
        // principal to be read.
        localPrincipal = localCert.getSubjectX500Principal();

        SSLContext ctx = SSLContext.getInstance("TLS");
        // Server certificates are judged by the gateway network trust manager; a null SecureRandom
        // lets the JSSE provider use its default source.
        ctx.init(kmf.getKeyManagers(), getGanTrustManagers(), null);

        String[] includedProtocols = calculateIncludedProtocols();

        String[] includedCiphers = calculateIncludedCiphers();
        // An empty cipher list becomes null so the socket factory uses its default suites instead
        // of being given none.
        if (includedCiphers.length == 0) {
            includedCiphers = null;
        }

        // NoopHostnameVerifier accepts any host name, so the trust manager's chain check is the
        // only test of server identity on HTTPS requests.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
            ctx,
            includedProtocols,
            includedCiphers,
            NoopHostnameVerifier.INSTANCE
        );

        // Plain http uses the stock socket factory, https the TLS factory built above.
        return RegistryBuilder.<ConnectionSocketFactory>create()
                              .register("http", PlainConnectionSocketFactory.INSTANCE)
                              .register("https", sslsf)
                              .build();
    }

    private void createSslContextFactory() {
        // The subclass replaces Jetty's trust managers with getGanTrustManagers, so outgoing
        // websockets judge servers by the same rules as the HTTP client.
        websocketSSLFactory = new SslContextFactory.Client() {
            @Override
            protected TrustManager[] getTrustManagers(KeyStore trustStore, Collection<? extends CRL> crls) {
                return getGanTrustManagers();
            }

            // Skip the base class endpoint identification check; server certificates
            // are verified by the gateway network trust manager instead.
            @Override
            protected void checkEndPointIdentificationAlgorithm() {
                // Return without executing super's logic
            }
        };

        // Disable hostname verification
        websocketSSLFactory.setEndpointIdentificationAlgorithm(null);

        // Unlike the HTTP registry, no "metro-key" default is applied to the alias here; the
        // property value is given to Jetty as it is.
        String keystorePW = factorySettings.getProperty("webserver.ssl.keystore.password");
        String keystoreAlias = factorySettings.getProperty("webserver.ssl.keystore.cert.alias");
        File keystoreFile = new File(factorySettings.getProperty("webserver.ssl.keystore.path"));

        websocketSSLFactory.setKeyStorePath(keystoreFile.getPath());
        websocketSSLFactory.setKeyStorePassword(keystorePW);
        websocketSSLFactory.setCertAlias(keystoreAlias);

        // Names in excludedCiphers are also added to Jetty's exclude list, besides being removed
        // from the protocols by calculateIncludedProtocols.
        List<String> userExcludedCiphers = getUserExcludedCiphers();

        String[] includedProtocols = calculateIncludedProtocols();
        websocketSSLFactory.setIncludeProtocols(includedProtocols);

        String[] includedCiphers = calculateIncludedCiphers();
        // Include suites are set only when ciphers were listed, so Jetty otherwise keeps its own
        // defaults.
        if (includedCiphers.length > 0) {
            websocketSSLFactory.setIncludeCipherSuites(includedCiphers);
        }

        if (!userExcludedCiphers.isEmpty()) {
            websocketSSLFactory.addExcludeCipherSuites(arrayFromList(userExcludedCiphers));
        }
    }

    /**
     * Generates a list of protocols to include in the ssl contexts.
     * Starts with the ({@link #getIncludedProtocols()}, adds in user
     * defined ciphers with a 'SSLv' or 'TLSv' prefix if not already
     * in the base list and then removes any protocols that were
     * excluded through an -DexcludedCiphers property.
     *
     * Ciphers not prefixed with 'SSLv' or 'TLSv' are ignored because
     * excluding them doesn't exclude the protocol they belong to.
     */
    private String[] calculateIncludedProtocols() {
        // With ciphers="TLSv1.1,TLS_AES_128_GCM_SHA256" and excludedCiphers="TLSv1.2", the list
        // starts as [TLSv1.2, TLSv1.3], gains TLSv1.1 and loses TLSv1.2, ending as [TLSv1.3,
        // TLSv1.1]; the other entry goes to calculateIncludedCiphers.
        List<String> userIncludedCiphers = getUserIncludedCiphers();
        List<String> userExcludedCiphers = getUserExcludedCiphers();
        List<String> includedProtocols = getIncludedProtocols();

        for (String cipher : userIncludedCiphers) {
            if (cipher.startsWith("SSLv") || cipher.startsWith("TLSv")) {
                if (!includedProtocols.contains(cipher)) {
                    includedProtocols.add(cipher);
                }
            }
        }

        // Removal comes after the additions, so a protocol named in both properties ends up
        // excluded.
        includedProtocols.removeAll(userExcludedCiphers);
        return arrayFromList(includedProtocols);
    }

    /**
     * Returns the user included ciphers that are not protocols
     * ('SSLv' or 'TLSv' prefixed entries).
     */
    private String[] calculateIncludedCiphers() {
        List<String> userIncludedCiphers = getUserIncludedCiphers();
        List<String> includedCiphers = new ArrayList<>();
        // For the example in calculateIncludedProtocols this yields only TLS_AES_128_GCM_SHA256;
        // with no ciphers property the result is empty.
        for (String cipher : userIncludedCiphers) {
            if (!cipher.startsWith("SSLv") && !cipher.startsWith("TLSv")) {
                // Entries prefixed with 'SSLv' and 'TLSv' are protocols,
                // so only include actual ciphers here
                includedCiphers.add(cipher);
            }
        }
        return arrayFromList(includedCiphers);
    }


    private String[] arrayFromList(List<String> list) {
        return list.toArray(new String[0]);
    }

    /**
     * Returns the ciphers (and protocols) listed in the 'ciphers'
     * system property.
     *
     * <b>Note:</b> these ciphers can only be enabled and not
     * disabled with this property.
     */
    public @NonNull List<String> getUserIncludedCiphers() {
        // Read from the JVM system properties on every call, so each calculation sees the current
        // value.
        String cipherProp = System.getProperty("ciphers");
        List<String> cipherList = new ArrayList<>();
        if (cipherProp != null) {
            // Blank entries are skipped and the rest trimmed, so " TLSv1.1, ,AES" gives [TLSv1.1,
            // AES].
            String[] includeCiphers = cipherProp.split(",");
            for (String includeCipher : includeCiphers) {
                if (!StringUtil.isNotBlank(includeCipher)) continue;
                cipherList.add(includeCipher.trim());
            }
        }
        return cipherList;
    }

    /**
     * Gets the configured ciphers that should be excluded.
     */
    public List<String> getUserExcludedCiphers() {
        // Parsed like the included list; an unset property gives an empty list.
        List<String> excludedCiphers = new LinkedList<>();
        String excludedCipherProps = System.getProperty("excludedCiphers");
        if (excludedCipherProps != null) {
            String[] explodedProps = excludedCipherProps.split(",");
            for (String explodedProp : explodedProps) {
                if (!StringUtil.isNotBlank(explodedProp)) continue;
                excludedCiphers.add(explodedProp.trim());
            }
        }
        return excludedCiphers;
    }

    /**
     * The list of protocols that are supported by default.
     * The user included ciphers are used to add on extra support
     * for protocols not in this list.
     */
    public List<String> getIncludedProtocols() {
        // A new mutable list each call, because calculateIncludedProtocols adds to and removes
        // from it.
        List<String> includedProtocols = new ArrayList<>(2);
        includedProtocols.add("TLSv1.2");
        includedProtocols.add("TLSv1.3");
        return includedProtocols;
    }

    /**
     * Returns the trust managers used to verify gateway network server certificates.
     *
     */
    public final TrustManager[] getGanTrustManagers() {
        // A new trust manager per call; it reads the current trust list snapshot at each check
        // rather than holding certificates itself.
        X509TrustManager trustManager = new GatewayNetworkClientTrustManager();

        return new TrustManager[] {
            trustManager
        };
    }

    /**
     * A trust manager that checks server certificates against the
     * gateway network trusted and issuer certificates.
     */
    private class GatewayNetworkClientTrustManager extends GatewayNetworkTrustManager {

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A null or empty chain is refused before any trust list lookup.
            if (chain == null || chain.length < 1) {
                String msg = "The remote system did not send a certificate! Check the remote system keystore and verify the keystore alias and password.";
                throw new CertificateException(msg);
            }
            // Trust anything in the gateway network certificates folder
            X509Certificate endingCert = chain[0];
            // The default client trust list manager has to be set up beforehand; without it every
            // server check fails.
            GatewayNetworkTrustListManager trustListManager = GatewayNetworkTrustListManager.getClientDefault()
                .orElseThrow(() -> new CertificateException("Default client GatewayNetworkTrustListManager is not initialized"));
            // One snapshot feeds both sets, so the issuer and trusted certificates come from the
            // same state of the list.
            GatewayNetworkTrustListManager.Snapshot snapshot = trustListManager.snapshot();

            Collection<X509Certificate> issuerCertificates = snapshot.getIssuerCerts().stream()
                .map(GatewayNetworkCertificate::getCertificate)
                .collect(Collectors.toSet());

            Collection<X509Certificate> trustedCertificates = snapshot.getTrustedCerts().stream()
                .map(GatewayNetworkCertificate::getCertificate)
                .collect(Collectors.toSet());

            List<X509Certificate> certificateChain = Arrays.asList(chain);
            Exception ex = null;

            // A failed path build is held rather than thrown, because whether it ends the
            // handshake depends on the two-way auth setting read below.
            try {
                buildTrustedCertPath(certificateChain, trustedCertificates, issuerCertificates);
            } catch (Exception e) {
                ex = e;
            }

            // Read from the factory settings on each check, default false.
            boolean requireTwoWayAuth = Boolean.parseBoolean(factorySettings.getProperty(
                "ssl.require.two.way.auth",
                "false"
            ));

            LoggerEx log = getLogger();

            // Three outcomes: a built path trusts the server; a failure with two-way auth required
            // records the chain as rejected in the trust list and throws with the cause attached;
            // a failure without it still accepts the server and only logs at debug.
            if (ex == null) {
                log.debugf("Trusting server certificate '%s' due to presence in the certificates folder%n",
                    endingCert.getSubjectDN().getName()
                );
            } else if (requireTwoWayAuth) {
                trustListManager.addRejectedCertificateChain(chain);
                String msg = String.format("No approved certificate could be found in the certificates folder!  To allow " +
                        "connection, the server certificate '%s' must be added to this Gateway.",
                    endingCert.getSubjectDN().getName()
                );
                throw new CertificateException(msg, ex);
            } else {
                log.debugf("Trusting server certificate '%s' due to requireTwoWayAuth property being set to false\n",
                    endingCert.getSubjectDN().getName(),
                    ex
                );
            }
        }

        /**
         * Every call fails: the contexts built in this class use this manager only to check
         * servers.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("GatewayNetworkClientTrustManager only checks if servers are trusted");
        }
    }

    public Properties getFactorySettings() {
        return factorySettings;
    }

    public boolean isShutdown() {
        return isShutdown;
    }

    /**
     * Cleans up all data and shuts down the http client.
     */
    @Override
    public void deInitialize() {
        // The flag is raised before any connection is shut down.
        isShutdown = true;

        // clone to prevent concurrent mod exceptions
        Map<RemoteSystemId, Connection> toShutdown = new HashMap<>(outgoing);
        // Each map is emptied before its connections shut down, so lookups made during shutdown no
        // longer find them.
        outgoing.clear();

        // Listeners hear connectionDestroyed only for outgoing connections; incoming ones are shut
        // down with no listener call.
        toShutdown.forEach((connectionId, connection) -> {
            connection.shutdown(false, "Factory is being shut down");

            listeners.forEach(listener -> listener.connectionDestroyed(connectionId, "Factory shut down"));
        });

        // clone to prevent concurrent mod exceptions
        toShutdown = new HashMap<>(incoming);
        incoming.clear();

        toShutdown.forEach((connectionId, connection) -> {
            connection.shutdown(false, "Factory is being shut down");
        });

        // HTTP resources close after all connections: the client first, then its pool and the
        // evictor thread.
        try {
            httpClient.close();
        } catch (IOException ignored) {
        }

        httpPool.close();
        idleEvictor.shutdown();

        // wsClient is null if no outgoing websocket was ever opened or destroyConnection already
        // stopped it.
        if (wsClient != null) {
            try {
                wsClient.stop();
            } catch (Exception e) {
                logger.debug("shutdown", "Exception thrown when shutting down WebSocketClient:" + e.getMessage());
            }
        }

        // shutdownNow interrupts running ping and data channel tasks and drops queued ones.
        if (pingExecutor != null)
            pingExecutor.shutdownNow();

        if (cleanupFuture != null) {
            cleanupFuture.cancel(true);
        }

        if (dataChannelServletPool != null) {
            dataChannelServletPool.shutdownNow();
        }
    }

    /**
     * If true, then we return the https URL
     *
     */
    public URL getLocalURL(boolean useSSL) {
        if (useSSL)
            return localUrlSsl;
        else
            return localUrl;
    }

    /**
     * Puts a pending message in a cache so that it can later be retrieved
     * when its response arrives.
     *
     */
    public void postPendingMessage(final String connectionId, final short messageId, PendingMessage message) {
        // The key uses the lowercased connection id, so "GW-A" and "gw-a" share one key space.
        synchronized (allPendingMessages) {
            allPendingMessages.put(pendingKey(connectionId.toLowerCase(), messageId), message);
        }
    }

    /**
     * Removes the message awaiting this reply and, when the timed cleanup is due, also expires old
     * messages for this same connection.
     */
    public Optional<PendingMessage> popPendingMessage(final String connectionId, final short messageId) {
        String pendingKey = pendingKey(connectionId.toLowerCase(), messageId);
        final Optional<PendingMessage> optional;

        synchronized (allPendingMessages) {
            // Lookup and invalidate share the lock, so two replies with the same key cannot both
            // receive the message.
            optional = Optional.ofNullable(allPendingMessages.getIfPresent(pendingKey));

            if (optional.isPresent())
                allPendingMessages.invalidate(pendingKey);

            // The check runs on every pop, matched or not, but only when enabled and due; a
            // connection with no pops is left to the one-hour cache expiry.
            if (allPendingMessagesCleanupEnabled && Instant.now().isAfter(nextPendingMessagesCleanup)) {
                // getAllPending takes the same monitor, which Java allows because intrinsic locks
                // are reentrant; with a 600 second expiration a message started 11 minutes ago is
                // collected and one started 9 minutes ago stays.
                List<String> expiredKeys = getAllPending(connectionId).stream()
                    .filter(pm -> Instant.now().isAfter(pm.getStartTime().plusSeconds(allPendingMessagesExpirationSeconds)))
                    .map(pm -> pendingKey(connectionId.toLowerCase(), pm.getHeader().getMessageId()))
                    .collect(Collectors.toList());

                if (!expiredKeys.isEmpty()) {
                    logger.debug("popPendingMessage",
                        String.format("[%s] Expiring %d old messages (age > %d sec) from allPendingMessages cache: %s",
                        connectionId,
                        expiredKeys.size(),
                        allPendingMessagesExpirationSeconds,
                        String.join(",", expiredKeys)));

                    pendingMessagesExpiredCounter.inc(expiredKeys.size());
                    allPendingMessages.invalidateAll(expiredKeys);
                }

                // The next check is timed from now, whether or not anything expired.
                nextPendingMessagesCleanup = Instant.now().plusSeconds(allPendingMessagesCleanupFrequencySeconds);
            }
        }

        return optional;
    }

    /**
     * Collects the value of every key that starts with the lowercased id, copying them into a new
     * list under the lock.
     */
    public List<PendingMessage> getAllPending(String connectionId) {
        final List<PendingMessage> messages = new ArrayList<>();

        synchronized (allPendingMessages) {
            allPendingMessages.asMap().forEach((key, value) -> {
                if (key.startsWith(connectionId.toLowerCase()))
                    messages.add(value);
            });
        }

        return messages;
    }

    /**
     * %d prints the message id in decimal, negative ids included, so -5 gives "gw-a__-5".
     */
    private String pendingKey(final String connectionId, final Short msgId) {
        return String.format(ALL_PENDING_KEY, connectionId, msgId);
    }

    @Override
    public void addConnectionLifecycleListener(ConnectionLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeConnectionLifecycleListener(ConnectionLifecycleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Access points to the internal connection maps.
     *
     */
    public Optional<WebSocketConnection> getOutgoingConnection(RemoteSystemId connectionId) {
        // The cast relies on stored connections being WebSocketConnection, as every entry added
        // through addConnection is.
        return Optional.ofNullable((WebSocketConnection) outgoing.get(connectionId));
    }

    public Optional<WebSocketConnection> getOutgoingBySystemName(final String remoteSystemName) {
        return getOutgoingEntry(remoteSystemName)
            .map(Map.Entry::getValue)
            .map(WebSocketConnection.class::cast);
    }

    /**
     * Names are compared case-sensitively and the first match in map iteration order wins, so with
     * several connections under one name the pick is not fixed.
     */
    private Optional<Map.Entry<RemoteSystemId, Connection>> getOutgoingEntry(final String remoteSystemName) {
        return outgoing.entrySet()
            .stream()
            .filter(entry -> entry.getKey().getSystemName().equals(remoteSystemName))
            .findFirst();
    }


    /**
     * Updates the remote system name of an outgoing connection
     *
     */
    public void updateOutgoingConnectionMeta(RemoteSystemId connectionId, String remoteSystemName) {
        // The new name is lowercased before being applied, and an unknown id is ignored.
        WebSocketConnection connection = (WebSocketConnection) outgoing.get(connectionId);

        if (connection != null) connection.updateRemoteSystemName(remoteSystemName.toLowerCase());
    }

    public Optional<WebSocketConnection> getIncomingConnection(RemoteSystemId connectionId) {
        return Optional.ofNullable((WebSocketConnection) incoming.get(connectionId));
    }

    public Optional<WebSocketConnection> getIncomingBySystemName(final String remoteSystemName) {
        return getIncomingEntry(remoteSystemName)
            .map(Map.Entry::getValue)
            .map(WebSocketConnection.class::cast);
    }

    private Optional<Map.Entry<RemoteSystemId, Connection>> getIncomingEntry(final String remoteSystemName) {
        return incoming.entrySet()
            .stream()
            .filter(entry -> entry.getKey().getSystemName().equals(remoteSystemName))
            .findFirst();
    }

    protected void putOutgoingConnection(RemoteSystemId connectionId, WebSocketConnection connection) {
        outgoing.put(connectionId, connection);
    }

    protected void putIncomingConnection(RemoteSystemId connectionId, WebSocketConnection connection) {
        incoming.put(connectionId, connection);
    }

    /**
     * We make 'local' metrics available to the connection so that it can bump values
     * when things like send bytes or receive bytes are done.
     *
     */
    public Meter registerOutgoingMeter(String connectionId) {
        // Metrics returns the existing meter when a name is already registered, so repeated calls
        // for one connection id share a meter.
        return internalMetricRegistry.meter(String.format("metro.metric.outgoing.bytesPerSec.%s",
                connectionId));
    }

    public Meter registerIncomingMeter(String connectionId) {
        return internalMetricRegistry.meter(
                String.format("metro.metric.incoming.bytesPerSec.%s", connectionId));
    }

    // per connection tracking of faults
    public Counter getFaultCounter(RemoteSystemId connectionId) {
        // The counter is keyed by the id field of the remote system id, and asking twice returns
        // the same counter.
        return internalMetricRegistry.counter(
                String.format("gateway-network.faults.%s", connectionId.id));
    }

    /**
     * Remove then register replaces any gauge already under that name instead of throwing.
     */
    public void registerGauge(String metricName, Gauge<Double> theGauge) {
        internalMetricRegistry.remove(metricName);
        internalMetricRegistry.register(metricName, theGauge);
    }

    /**
     * This function is called from external logic when a connection should be destroyed. The factory needs to do some
     * cleanup (pending messages and metrics) and notify listeners.
     *
     */
    @Override
    public void destroyConnection(RemoteSystemId connectionId, String reason) {
        // An outgoing match is shut down, announced to listeners and then removed from the map; a
        // missing outgoing entry is only logged.
        Optional<WebSocketConnection> outgoingOpt = getOutgoingConnection(connectionId);
        if (outgoingOpt.isPresent()) {
            WebSocketConnection conn = outgoingOpt.get();
            conn.shutdown(false, reason);
            listeners.forEach(listener -> listener.connectionDestroyed(connectionId, reason));
            outgoing.remove(connectionId);
        } else {
            logger.debug("destroyConnection",
                    String.format("Connection '%s' was not found in the factory, it may have been previously removed",
                            connectionId), null);
        }

        // also shut down an incoming connection with the same id
        boolean outgoingEmpty = outgoing.isEmpty();
        // Whether outgoing is empty was sampled before this point; an incoming connection with the
        // same id is shut down and removed with no listener call.
        Optional<WebSocketConnection> incomingOpt = getIncomingConnection(connectionId);

        if (incomingOpt.isPresent()) {
            WebSocketConnection conn = incomingOpt.get();
            conn.shutdown(false, reason);
            incoming.remove(connectionId);
        }

        boolean incomingEmpty = incoming.isEmpty();

        // Clean up pending messages
        synchronized (allPendingMessages) {
            // Keys to drop are those starting with the remote system name; they are collected
            // first and invalidated after the scan.
            List<String> toRemove = new ArrayList<>();
            allPendingMessages.asMap().forEach((key, value) -> {
                if (key.startsWith(connectionId.getSystemName()))
                    toRemove.add(key);
            });

            allPendingMessages.invalidateAll(toRemove);
        }

        // Clean up metrics
        internalMetricRegistry.remove(String.format("metro.metric.outgoing.bytesPerSec.%s", connectionId));

        // Both meter names are formatted from the RemoteSystemId's string form, so they match only
        // meters registered under that same string.
        internalMetricRegistry.remove(String.format("metro.metric.incoming.bytesPerSec.%s", connectionId));

        // stop the websocket client once no connections remain
        if (outgoingEmpty && incomingEmpty && wsClient != null) {
            // The client is stopped and dropped only when both maps were empty when sampled above;
            // getWebSocketClient starts a fresh one on demand.
            try {
                wsClient.stop();
            } catch (Exception e) {
                logger.debug("destroyConnection",
                        String.format("Exception thrown when shutting down WebSocketClient: %s",
                                e.getMessage()));
            }
            wsClient = null;
        }
    }

    @Override
    public Collection<Connection> getAvailableConnections() {
        // A copy holding only outgoing connections; incoming ones are never in it.
        return new ArrayList<>(outgoing.values());
    }

    /**
     * Returns the shared http client.
     *
     */
    @Override
    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Returns the number of used connections from the connection pool of the http client.
     *
     */
    private int getHttpClientPoolLeased() {
        // These three feed the pool gauges registered in initHttpClient.
        return httpPool.getTotalStats().getLeased();
    }

    private int getHttpClientPoolOverflow() {
        return httpPool.getTotalStats().getPending();
    }

    private int getHttpClientPoolMax() {
        return httpPool.getTotalStats().getMax();
    }

    /**
     * Sets the connection security plugin.
     *
     */
    @Override
    public void setConnectionSecurityPlugin(SecurityPlugin plugin) {
        // Passing null turns off the plugin check in createWebSocket.
        connectionSecurityPlugin = plugin;
    }

    public @Nullable SecurityPlugin getConnectionSecurityPlugin() {
        return connectionSecurityPlugin;
    }

    /**
     * Returns the local system id.
     *
     */
    public String getLocalSystemId() {
        // Lowercased on every read, so updateLocalSystemId may store any case and callers still
        // see lowercase.
        return localSystemId.toLowerCase();
    }

    /**
     * Returns the local system's UUID
     *
     */
    public String getLocalSystemUUID() {
        return localSystemUUID.toLowerCase();
    }

    /**
     * Updates the local system id.
     *
     */
    public void updateLocalSystemId(String newSystemId) {
        // Only the stored id changes; the logger made at initialize and the local URLs stay as
        // they were.
        this.localSystemId = newSystemId;
        logger.warn("updateLocalSystemId", String.format("Local system id has been updated to %s", newSystemId), null);
    }

    public synchronized short getNextMessageId() {
        // The method is synchronized so the check and reset happen with the increment: ids run 1,
        // 2, … 32767, then 0, 1, …, because handing out 32767 resets the counter and the short
        // cast never sees a larger value.
        int nextIdInt = nextMessageId.getAndIncrement();
        if (nextIdInt == Short.MAX_VALUE)
            nextMessageId.set(0);

        short nextId = (short) nextIdInt;
        return nextId;
    }

    /**
     * Generates a session ID that is used as part of the connect process to identify a unique session.
     *
     */
    public synchronized int getNextSessionId() {
        // nextInt covers all ints and Math.abs maps negatives onto the positive range.
        return Math.abs(random.nextInt());
    }

    /**
     * Registers a future that is completed when the ack for the given message arrives.
     *
     */
    public void addPendingAck(short messageId, CompletableFuture<?> future, int opCode) {
        synchronized (pendingAck) {
            // Stored with the current time in milliseconds, which removePendingAck compares
            // against the expiration; registering again under a reused id replaces the earlier
            // entry.
            pendingAck.put(messageId, new TimestampFuture(future, new Date().getTime(), opCode));
        }
    }

    /**
     * Removes and returns the pending ack for the given message, and periodically
     * expires old pending acks.
     *
     */
    public TimestampFuture removePendingAck(Short messageId) {
        // Read before the lock is taken, then invalidated under it; null comes back when no ack is
        // pending for the id.
        TimestampFuture future = pendingAck.getIfPresent(messageId);

        synchronized (pendingAck) {
            pendingAck.invalidate(messageId);

            // Like the message cleanup but over all connections: with a 120 second expiration, an
            // ack registered 150000 ms ago is past the 120000 ms limit and removed, and the
            // counter grows by the number removed.
            if (pendingAckCleanupEnabled && Instant.now().isAfter(nextPendingAckCleanup)) {
                List<Short> expiredAcks = new ArrayList<>();
                pendingAck.asMap().forEach((m, tf) -> {
                    if (new Date().getTime() > tf.timestamp + TimeUnit.SECONDS.toMillis(pendingAckExpirationSeconds)) {
                        expiredAcks.add(m);
                    }
                });

                if (!expiredAcks.isEmpty()) {
                    logger.debug("removePendingAck",
                        String.format("Expiring %d old acks (age > %d sec) from pendingAcks cache: %s",
                            expiredAcks.size(),
                            pendingAckExpirationSeconds, expiredAcks.stream().map(String::valueOf)
                                .collect(Collectors.joining(","))));

                    pendingAcksExpiredCounter.inc(expiredAcks.size());
                    pendingAck.invalidateAll(expiredAcks);
                }

                nextPendingAckCleanup = Instant.now().plusSeconds(pendingAckCleanupFrequencySeconds);
            }
        }

        return future;
    }

    private void missingProperty(String theProperty) {
        // Always throws, carrying INIT_PROPERTY_MISSING and the property name.
        throw new LocalException(String.format("You must specify the %s property", theProperty), ErrorCodes.INIT_PROPERTY_MISSING);
    }

    private int getSystemProperty(@NonNull String key, int def) {
        try {
            // A missing property falls back to the default through its string form, and an
            // unparsable one is logged at debug and also gives the default, so "abc" for the
            // reserve timeout gives 60000.
            return Integer.parseInt(System.getProperty(key, Objects.toString(def)));
        } catch (Exception e) {
            logger.debug("getSystemProperty",
                String.format("Unable to parse value for system property '%s'. Using default value '%d' Error: %s", key, def, e.getMessage()));
            return def;
        }
    }

    public X500Principal getLocalPrincipal() {
        return localPrincipal;
    }

    public @NonNull WebSocketClient getWebSocketClient() {
        // Created on first use with the factory's TLS settings and an idle timeout defaulting to
        // 30000 ms; a start failure is logged and the client is still returned.
        if (wsClient == null) {
            long websocketSessionIdleTimeout = Long.parseLong(factorySettings.getProperty(
                "websocket.session.idle.timeout",
                "30000"
            ));

            HttpClientTransportOverHTTP transport = new HttpClientTransportOverHTTP();
            transport.getClientConnector().setSslContextFactory(websocketSSLFactory);

            wsClient = new WebSocketClient(new HttpClient(transport));
            wsClient.setIdleTimeout(Duration.ofMillis(websocketSessionIdleTimeout));

            try {
                wsClient.start();
            } catch (Exception e) {
                logger.error("initialize", String.format("Exception occurred when preparing sender websocket: %s", e.getMessage()), e);
            }
        }

        return wsClient;
    }

    public ScheduledFuture<?> startPingExecutor(Runnable runnable, long pingRateMillis) {
        // Runs at once, then again pingRateMillis after each run ends; the caller stops it through
        // the returned future.
        return pingExecutor.scheduleWithFixedDelay(runnable, 0, pingRateMillis, TimeUnit.MILLISECONDS);
    }

    private void cleanupTempFiles(int maxFileAgeHours) {
        // Cutoff in epoch milliseconds: with 24 hours, anything last changed before this moment
        // one day ago can be deleted.
        long past = Instant.now()
            .minus(maxFileAgeHours, ChronoUnit.HOURS)
            .toEpochMilli();

        String tempFolderName = System.getProperty("java.io.tmpdir");
        // Only the "metro" folder under java.io.tmpdir is examined, and only its direct entries
        // are candidates.
        File metroFolder = Paths.get(tempFolderName, "metro")
            .toFile();

        if (!metroFolder.exists())
            return;

        File[] olderFiles = metroFolder.listFiles(theFile -> {
            // A folder qualifies only if every direct child is older than the cutoff, so a folder
            // with three files of which two are old is kept; an empty folder is judged by its own
            // modification time, and child folders by theirs.
            if (theFile.isDirectory()) {
                // for a folder ensure all subfiles are older
                // so that it can be deleted
                long allFiles = theFile.listFiles().length;

                if (allFiles > 0) {
                    File[] parts = theFile.listFiles(filePart -> FileUtils.isFileOlder(filePart, past));
                    return parts.length == allFiles;
                } else {
                    return FileUtils.isFileOlder(theFile, past);
                }
            }

            return FileUtils.isFileOlder(theFile, past);
        });

        for (File olderFile : olderFiles) {
            // deleteQuietly removes folders with their contents and reports failure instead of
            // throwing; a failure logs a warning and the next scheduled run tries again.
            boolean wasDeleted = FileUtils.deleteQuietly(olderFile);
            if (!wasDeleted)
                logger.warn("cleanupTempFiles", String.format("Temp file '%s' could not be deleted", olderFile.getAbsolutePath()));
            else if (logger.isDebugEnabled())
                logger.debug("cleanupTempFiles", String.format("Temp file '%s' was purged", olderFile.getAbsolutePath()));
        }
    }

    public MetricRegistry getInternalMetricRegistry() {
        return internalMetricRegistry;
    }

    public void asyncRequest(Runnable runnable) {
        // Runs on the bounded data channel pool; throws RejectedExecutionException when queue and
        // threads are both full, and the returned Future is dropped.
        dataChannelServletPool.submit(runnable);
    }

    /**
     * Utility class for tracking async requests
     *  that have not yet provided a response
     */
    public static class TimestampFuture {
        /**
         * Future registered by addPendingAck and handed back by removePendingAck.
         */
        public final CompletableFuture<?> future;
        /**
         * Registration time in epoch milliseconds, checked by removePendingAck's cleanup.
         */
        public final long timestamp;
        /**
         * Operation code stored with the future for whoever receives it from removePendingAck.
         */
        public final int opCode;

        public TimestampFuture(CompletableFuture<?> future, long timestamp, int opCode) {
            this.future = future;
            this.timestamp = timestamp;
            this.opCode = opCode;
        }
    }
}
