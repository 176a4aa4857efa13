/*
 * Manages one connection to a remote server and the exchange of routing details over it.
 * initialize builds a MessageSendManager over three transport adapters, registers the watcher with
 * the route manager, and subscribes to the connection's state events. When the connection reaches
 * Running, the watcher sends its routable-server set as a "_conn_svr" message. handleIncoming
 * decodes each incoming transport message and handles "_conn_" intents here, hands other messages
 * to the central manager for local handling, or proxies them onward. lastState is compared and set
 * under synchronized(this), and conn is nulled by shutdown. Methods that use conn or msm without a
 * null check need initialize to have run, and those using conn also need shutdown not to have run
 * yet.
 */
package com.garvozo.metro.impl;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.LocalException;
import com.garvozo.metro.api.ex.UnknownIntentException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactory;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.common.ConnectionStateListener;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.common.TransportMessage;
import com.garvozo.metro.impl.protocol.HttpChannelMeta;
import com.garvozo.metro.impl.protocol.websocket.WebSocketConnection;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.impl.protoserializers.ServerMessageHeaderSerializer;
import com.garvozo.metro.impl.protoserializers.ServerMessageSerializer;
import com.garvozo.metro.impl.transport.MessageEncodingAdapter;
import com.garvozo.metro.impl.transport.ProtoDirectMsg;
import com.garvozo.metro.impl.transport.ProtobufDirectAdapter;
import com.garvozo.metro.impl.transport.ProtobufDirectTransportAdapter;
import com.garvozo.metro.impl.transport.ProtobufStreamingAdapter;
import com.garvozo.metro.impl.transport.ProtobufStreamingTransportAdapter;
import com.garvozo.metro.impl.transport.ServerMessage;
import com.garvozo.metro.impl.transport.ServerMessageToTransportAdapter;
import com.garvozo.metro.protocolbuffers.ServerMsgHeaderProto;
import com.garvozo.metro.protocolbuffers.ServerMsgProto;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Handles state changes on a connection, and picks up incoming connection messages for the purpose of updating the
 * initialized list. Handles updating the known list of servers and sends that data to the other side when available.
 * This class is also responsible for the lifecycle of the connection itself.
 */
public class ConnectionWatcher implements ConnectionStateListener {

    /**
     * Every connection-control intent starts with this prefix, and handleIncoming sends any such
     * intent to handleConnectionMessage. That method accepts only CONN_SERVERLIST_INTENT and
     * throws UnknownIntentException for anything else.
     */
    private static final String CONN_MSG_BASE = "_conn_";
    private static final String CONN_SERVERLIST_INTENT = CONN_MSG_BASE + "svr";
    /**
     * Header keys carried by the server-list message. The receiver answers with its own list when
     * the reply flag is "true", and stores the other two values as the remote's platform version
     * and Java serialization permission.
     */
    private static final String HEADER_REPLY_REQUESTED = "replyrequested";
    private static final String HEADER_PLATFORM_VERSION = "platformVersion";
    private static final String HEADER_ALLOW_JAVA_SERIALIZATION = "allowJavaSerialization";

    /**
     * Assigned in initialize; every logging helper below dereferences it, so none of them may run
     * before initialize.
     */
    private Logger logger;
    private final CentralManagerImpl centralManager;
    /**
     * Taken from the "_source_" header of the remote's server-list message and null until the
     * first one arrives. It names the metrics and the log MDC value for this connection.
     */
    private ServerId remoteServerAddress;
    /**
     * Set in initialize and nulled in shutdown; several methods test it for null to detect a
     * watcher that has already been shut down.
     */
    private Connection conn;
    private RemoteSystemId thisConnId;
    private MessageSendManager msm;
    private Date lastComm;
    /**
     * Boxed so that null means no ping time has been reported; reset to null on Faulted or
     * Shutdown.
     */
    private Long lastPingMillis;
    private ErrorInfo lastError;
    /**
     * Starts at Unknown, so the first event with any other status counts as a change. The
     * compare-and-set in connectionChanged and the read in handleConnectionMessage both hold the
     * monitor of this watcher.
     */
    private volatile ConnectionEvent.ConnectStatus lastState = ConnectionEvent.ConnectStatus.Unknown;
    /**
     * Last set sent to the remote. Null means nothing has been sent yet, so the first non-forced
     * update is never skipped as unchanged.
     */
    private Set<ServerRouteDetails> routableServerCache = null;
    private String serializer = "protobuf";
    private String remotePlatformVersion = "";
    /**
     * Seeded from the connection in initialize, then overwritten by each server-list message,
     * where a missing header counts as "true".
     */
    private boolean remoteAllowsJavaSerialization = true;

    /**
     * Rebuild headers and messages that arrive in protobuf form.
     */
    private final ServerMessageHeaderSerializer smHeaderSerializer = new ServerMessageHeaderSerializer();
    private final ServerMessageSerializer smSerializer = new ServerMessageSerializer();

    public ConnectionWatcher(CentralManagerImpl centralManager) {
        this.centralManager = centralManager;
    }

    /**
     * Must be called once before the watcher is used; it sets logger, conn, msm and the cached
     * connection values that the other methods read.
     */
    public void initialize(Connection c) {

        MetroLoggers.getLogger("Connections");
        this.logger = MetroLoggers.getLogger("Connections.Connection");
        this.conn = c;
        this.thisConnId = c.getId();
        this.serializer = c.getSerializer();
        this.remoteAllowsJavaSerialization = c.allowsJavaSerialization();

        // Create the transport adapters
        MessageEncodingAdapter msgAdapter = new MessageEncodingAdapter(
            centralManager.getRpcManager(),
            centralManager,
            new ServerMessageToTransportAdapter(c, centralManager));

        // The three adapters share the RPC manager and central manager; each pairs them with its
        // own transport bound to this connection, and the MessageSendManager receives all three.
        ProtobufDirectAdapter protobufAdapter = new ProtobufDirectAdapter(
            centralManager.getRpcManager(),
            centralManager,
            new ProtobufDirectTransportAdapter(c, centralManager));

        ProtobufStreamingAdapter protoStreamingAdapter = new ProtobufStreamingAdapter(
            centralManager.getRpcManager(),
            centralManager,
            new ProtobufStreamingTransportAdapter(c, centralManager));

        // For a logger name "metro.X" this gives "X.Sender"; replace removes every occurrence of
        // "metro.", not only a leading one.
        String loggerName = (logger.getName() + ".Sender").replace("metro.", "");
        msm = new MessageSendManager(loggerName, msgAdapter, protobufAdapter, protoStreamingAdapter);
        // Registered before the state listener is added, so the route manager already knows this
        // watcher when the first state event arrives.
        centralManager.getRouteManager().registerConnection(this);

        // WebSocket connections also deliver incoming messages to this watcher through
        // setReceiver; other connection types only report state.
        conn.addConnectionStateListener(this);
        if (conn instanceof WebSocketConnection) {
            WebSocketConnection wsc = (WebSocketConnection) conn;
            wsc.setReceiver(this);
        }

        // Only an already Running connection starts as available. Later changes come from
        // handleConnectionMessage, which calls setTransportWaiting when lastState is Running and
        // setTransportAvailable(false) otherwise.
        msm.setTransportAvailable(conn.getStatus() == ConnectionEvent.ConnectStatus.Running);
    }

    /**
     * The sender stops first so nothing more is queued to the connection. Route removal comes
     * next, and the listener and receiver are detached before the connection goes down so its
     * final events no longer reach this watcher.
     */
    public void shutdown(boolean doRestart, String reason) {

        // Stop message sending and thread
        msm.shutdown();

        // Remove this connection from the route manager
        centralManager.getRouteManager().removeConnection(this);

        // Shutdown the connection
        if (conn != null) {
            conn.removeConnectionStateListener(this);
            if (conn instanceof WebSocketConnection) {
                ((WebSocketConnection) conn).setReceiver(null);
            }

            Optional<ConnectionFactory> optionalFactory = conn.getFactory();
            // With no restart and a known factory the factory destroys the connection by id.
            // Otherwise, either a restart was asked for or there is no factory, and the connection
            // shuts itself down with the restart flag.
            if (!doRestart && optionalFactory.isPresent()) {
                optionalFactory.get().destroyConnection(conn.getId(), reason);
            } else {
                conn.shutdown(doRestart, "ConnectionWatcher.shutdown(), doRestart=" + doRestart);
            }
            // After this, getStatus reports Shutdown and updateDetailsOnRemote and
            // handleConnectionMessage do nothing.
            conn = null;
        }

        if (remoteServerAddress != null) {
            removeMetrics(remoteServerAddress);
        }

    }

    /**
     * Runs on the shared executor with force false, so a set equal to the last one sent is not
     * resent.
     */
    protected void notifyRoutableServersChanged() {
        debug("The routable server details may have changed. Will queue update to be sent to other side.");

        MetroExecutors.SharedExecutor.submit(() -> {
            updateDetailsOnRemote(false, false);
        });
    }

    public RemoteSystemId getId() {
        return thisConnId;
    }

    /**
     * Returns "N/A" both when the connection has no properties and when "localUUID" is missing.
     */
    public String getLocalUUID() {
        // Default to not having a value
        String localUuid = "N/A";

        // Pull value from properties
        Optional<Properties> optionalProps = conn.getConnectionProperties();
        if (optionalProps.isPresent()) {
            localUuid = optionalProps.get().getProperty("localUUID", "N/A");
        }

        return localUuid;
    }

    /**
     * Incoming and non-WebSocket connections report the connection id. An outgoing WebSocket
     * connection reports the remote UUID when it has one and falls back to the connection id
     * otherwise.
     */
    public String getRemoteId() {

        // Connections actually initiated from the other side go into the list even if they have a proper id assigned.
        if (conn.getDirection() == Connection.Direction.Incoming || !(conn instanceof WebSocketConnection)) {
            return conn.getId().id;
        } else {
            WebSocketConnection wsc = (WebSocketConnection) conn;
            return wsc.getOutgoingRemoteUUID().orElse(conn.getId().id);
        }
    }

    public ConnectionEvent.ConnectStatus getState() {
        return getStatus();
    }

    /**
     * Reads the "outbound" property rather than getDirection. Anything other than the exact string
     * "true", including no properties at all, counts as inbound.
     */
    public boolean isInboundConnection() {
        return !"true".equals(conn.getConnectionProperties().orElseGet(Properties::new).getProperty("outbound", ""));
    }

    public @Nullable ServerId getRemoteServerAddress() {
        return remoteServerAddress;
    }

    /**
     * The new address is always stored, but metrics and the central manager are only touched when
     * it differs from the previous one. Example: null to S1 removes nothing (removeMetrics ignores
     * null), adds S1's metrics and reports (null, S1).
     */
    protected void setRemoteServerAddress(ServerId address) {

        ServerId previousAddress = remoteServerAddress;
        remoteServerAddress = address;

        if (!Objects.equals(address, previousAddress)) {

            if (conn instanceof WebSocketConnection) {
                WebSocketConnection ws = (WebSocketConnection) conn;
                removeMetrics(previousAddress);
                addMetrics(address, ws);
            }

            centralManager.serverAddressChanged(previousAddress, address);
        }
    }

    /**
     * Removes the same five names that addMetrics can register. A message meter that was never
     * added is simply absent from the registry.
     */
    private void removeMetrics(@Nullable ServerId serverId) {
        // No-op if serverId does not exist
        if ((serverId == null)) {
            return;
        }

        WebSocketFactory wsFactory = (WebSocketFactory) ConnectionFactoryRegistry.get().getFactory("com.ia.websocket.factory");
        MetricRegistry publicRegistry = wsFactory.getPublicMetricRegistry();
        String gatewayName = serverId.toDescriptiveString();

        publicRegistry.remove(String.format(
            "gateway-network.connections.%s.OutgoingBytesPerSec", gatewayName
        ));

        publicRegistry.remove(String.format(
            "gateway-network.connections.%s.IncomingBytesPerSec", gatewayName
        ));

        publicRegistry.remove(String.format(
            "gateway-network.connections.%s.FaultCounter", gatewayName
        ));

        publicRegistry.remove(String.format(
            "gateway-network.connections.%s.OutgoingMsgsPerSec", gatewayName
        ));

        publicRegistry.remove(String.format(
            "gateway-network.connections.%s.IncomingMsgsPerSec", gatewayName
        ));

    }

    /**
     * MetricRegistry.meter and counter with a supplier return an existing metric of that name and
     * call the supplier only when none exists, so the meters and counter here come from this
     * connection or from the message-level Server.
     */
    private void addMetrics(@NonNull ServerId serverId, @NonNull WebSocketConnection ws) {
        WebSocketFactory wsFactory = (WebSocketFactory) ConnectionFactoryRegistry.get().getFactory("com.ia.websocket.factory");
        MetricRegistry publicRegistry = wsFactory.getPublicMetricRegistry();

        String gatewayName = serverId.toDescriptiveString();

        // These are lower-granularity networking metrics for the connection as a whole
        publicRegistry.meter(String.format("gateway-network.connections.%s.OutgoingBytesPerSec", gatewayName), ws::getOutgoingMeter);
        publicRegistry.meter(String.format("gateway-network.connections.%s.IncomingBytesPerSec", gatewayName), ws::getIncomingMeter);

        // Fault counter of the connection
        publicRegistry.counter(String.format("gateway-network.connections.%s.FaultCounter", gatewayName), ws::getFaultCounter);

        // Message-rate meters are registered only when the central manager returns a Server for
        // this address; byte meters and the fault counter are registered regardless.
        Server server = centralManager.getServer(serverId, false);
        if (server != null) {

            // These are higher-granularity networking metrics for messages specifically
            publicRegistry.meter(String.format("gateway-network.connections.%s.OutgoingMsgsPerSec", gatewayName), server::getOutgoingMeter);
            publicRegistry.meter(String.format("gateway-network.connections.%s.IncomingMsgsPerSec", gatewayName), server::getIncomingMeter);
        }
    }

    /**
     * Hands the server and the alias it is reached by to the sender, which then routes that
     * server's messages over this connection.
     */
    public void connectRoute(Server server, ServerId aliasRoute) {
        debug(String.format("Route established between server '%s' -> [connection: '%s', server: '%s']",
            server.getServerAddress(), getId(), aliasRoute));
        msm.registerServer(server, aliasRoute);
    }

    /**
     * Removes the server from the sender. The route manager is told through onConnectionRemoved
     * only while a connection is still attached.
     */
    public void disconnectRoute(Server server) {

        String msg;
        if (conn == null) {
            msg = String.format("Route removed between server '%s' -> connection", server.getServerAddress());
        } else {
            msg = String.format("Route removed between server '%s' -> connection '%s'",
                server.getServerAddress(), getId());
        }
        debug(msg);

        msm.removeServer(server);

        // Fire this to routemgr so that it knows we removed this route. If no conn, then route manager wasn't updated.
        if (conn != null) {
            centralManager.onConnectionRemoved(conn.getId(), null);
        }
    }

    public List<Server> getRoutedServers() {
        return msm.getRoutedServers();
    }

    /**
     * Reports Shutdown once shutdown has cleared conn; getState returns the same value.
     */
    public ConnectionEvent.ConnectStatus getStatus() {
        return conn == null ? ConnectionEvent.ConnectStatus.Shutdown : conn.getStatus();
    }

    public Connection.Direction getDirection() {
        return conn == null ? null : conn.getDirection();
    }

    /**
     * Wraps the status in an event for the current connection, so callers follow the same dedupe
     * and actions as real connection events.
     */
    public void connectionChanged(ConnectionEvent.ConnectStatus newStatus, String msg) {
        connectionChanged(new ConnectionEvent(conn, newStatus, msg));
    }

    @Override
    public void connectionChanged(ConnectionEvent event) {
        debug(String.format("Running ConnectionWatcher.connectionChanged() for event %s", event.getNewStatus()));

        synchronized (this) {

            // We only take action when we're actually changing states. Duplicate calls will be ignored.
            if (lastState == event.getNewStatus()) {
                debug(String.format(
                    "connectionChanged(): Both event.getNewStatus() and lastState=%s, no servers will be connected",
                    event.getNewStatus()));
                return;
            }

            // Set inside the same block as the comparison, so two threads reporting the same new
            // status trigger its action only once.
            lastState = event.getNewStatus();
            debug(String.format("connectionChanged(): Connection state changed to '%s':%s",
                event.getNewStatus(), event.getMessage()));
        }

        // On Running both sides exchange sets: askForReply makes the remote send its list back.
        // force is true because routableServerCache still holds the set from any earlier Running
        // period and would otherwise suppress the send.
        if (event.getNewStatus() == ConnectionEvent.ConnectStatus.Running) {
            MetroExecutors.SharedExecutor.submit(() -> {
                updateDetailsOnRemote(true, true);
            });
        } else if (event.getNewStatus() == ConnectionEvent.ConnectStatus.RequestRestart) {

            // Properly shutdown the connection - it is no longer valid
            conn.shutdown(true, "Connection manually reset");

            // Report that we no longer have any servers in route
            centralManager.getRouteManager().updateAvailableServers(this.getId(), Collections.emptySet());

        } else if (event.getNewStatus() == ConnectionEvent.ConnectStatus.Faulted
            || event.getNewStatus() == ConnectionEvent.ConnectStatus.Shutdown) {

            // Reset these for the next time around
            lastComm = null;
            // The cached server set is kept, which is why the Running branch forces its send.
            lastPingMillis = null;

            // Report that we no longer have any servers in route
            centralManager.getRouteManager().updateAvailableServers(this.getId(), Collections.emptySet());
        } else {
            debug("connectionChanged(): Not taking any action. Nothing will get initialized.");
        }
    }

    @Override
    public void receivedPing() {
        // Any ping counts as communication; getLastCommTime reports this time.
        lastComm = new Date();
    }

    @Override
    public void receivedPing(long pingMillis) {
        receivedPing();
        // lastComm is updated first, so both values describe the same ping.
        lastPingMillis = pingMillis;
    }

    @Override
    public void reportError(String errMsg) {
        // Each call replaces the previous error; only the most recent one is kept.
        lastError = new ErrorInfo(errMsg, new Date());
    }

    public Optional<Date> getLastCommTime() {
        return Optional.ofNullable(lastComm);
    }

    public Optional<Long> getPingTime() {
        return Optional.ofNullable(lastPingMillis);
    }

    public Optional<ErrorInfo> getLastError() {
        return Optional.ofNullable(lastError);
    }

    public Optional<String> getRemoteNetworkAddress() {
        return conn.getRemoteNetworkAddress();
    }

    public Collection<MessageStatTracker.MessageOperation> getCurrentIncomingMessages() {
        // Incoming operations live on the Server for the remote address, so the list stays empty
        // until that address is known and a Server exists for it.
        Server svr = centralManager.getServer(remoteServerAddress, false);
        return svr == null ? Collections.emptyList() : svr.getIncomingTracker().getCurrentOperations();
    }

    public Collection<MessageStatTracker.MessageOperation> getCurrentOutgoingMessages() {
        return msm.getOutgoingTracker().getCurrentOperations();
    }

    public @NonNull String getOutgoingDescription() {
        String description = "";

        // Only outgoing connections carry a description; incoming ones always yield the empty
        // string.
        if (conn.getDirection() == Connection.Direction.Outgoing) {

            Optional<Properties> optionalProps = conn.getConnectionProperties();
            if (optionalProps.isPresent()) {
                description = optionalProps.get().getProperty("outgoing.descr", "");
            }
        }

        return description;
    }

    /**
     * Sends the current routable-server set to the remote unless it equals the last one sent and
     * force is false. Example: cache {A,B}, new set {A,B}, force false returns early; force true
     * sends it anyway. Exceptions are logged and not rethrown because callers run this on the
     * shared executor.
     */
    protected void updateDetailsOnRemote(boolean askForReply, boolean force) {

        // Make sure we have a connection to send pay load over
        if (conn == null) {
            return;
        }

        try {
            Set<ServerRouteDetails> svrSet = centralManager.getRouteManager().getRoutableServersForConnection(this);

            // Stops hitting the network, connection, and other side if nothing changed
            if (!force && routableServerCache != null && routableServerCache.equals(svrSet)) {
                logger.trace("Will not send routable server set to other side- hasn't changed.");
                return;
            }

            // Update local cache with this new set
            routableServerCache = svrSet;

            // Create a new message to send over the wire.
            ServerMessage msg = ServerMessage.createFor(CONN_SERVERLIST_INTENT, svrSet.toArray(new ServerRouteDetails[0]));
            msg.addHeaderValue("_source_", centralManager.getServerAddress().toString());

            // An absent properties object or key sends an empty platform version, while the Java
            // serialization value below defaults to "true".
            String thePlatformVersion = conn.getConnectionProperties()
                .map(props -> props.getProperty(HEADER_PLATFORM_VERSION))
                .orElse("");

            msg.addHeaderValue(HEADER_PLATFORM_VERSION, thePlatformVersion);

            // The reply header is only added when asked for, and the receiver treats any value
            // other than "true" as no reply.
            if (askForReply) {
                msg.addHeaderValue(HEADER_REPLY_REQUESTED, "true");
            }

            String allowSerialization = conn.getConnectionProperties()
                    .map(props -> props.getProperty(HEADER_ALLOW_JAVA_SERIALIZATION))
                    .orElse("true");

            msg.addHeaderValue(HEADER_ALLOW_JAVA_SERIALIZATION, allowSerialization);

            // The MDC key is set only around this one log call and removed right after.
            setMdc();
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Sending detail update message. Reply requested? %s Server set: %s", askForReply, svrSet));
            }
            clearMdc();

            // The message is written straight to the connection with conn.handle rather than
            // through the MessageSendManager.
            conn.handle(null, TransportMessage.createFrom(msg.getSendStream()));

        } catch (Exception e) {
            error("Error executing initialization procedure.", e);
        }
    }

    /**
     * Takes the payload from message when present and otherwise from pb, so each call needs one of
     * the two. An absent or empty route array becomes a null set for the route manager. The remote
     * address is updated after the routes, and the transport state is signalled last.
     */
    protected void handleConnectionMessage(ServerMessage.ServerMessageHeader header, @Nullable ServerMessage message, ServerMsgProto.@Nullable ServerMessagePB pb) throws Exception {
        if (conn != null) {

            String intentName = header.getIntentName();

            // The intent match ignores case, while handleIncoming's prefix check on CONN_MSG_BASE
            // is case-sensitive.
            if (CONN_SERVERLIST_INTENT.equalsIgnoreCase(intentName)) {

                // Check for 'reply requested' header
                boolean doReply = "true".equals(header.getHeadersValues().get(HEADER_REPLY_REQUESTED));

                ServerRouteDetails[] routes;
                if (message != null) {
                    routes = (ServerRouteDetails[]) message.decodePayload();
                } else {
                    ServerMessage sm = smSerializer.fromProtobufMessage(pb, header);
                    routes = (ServerRouteDetails[]) sm.getSource();
                }

                // A missing platform-version header is stored as the empty string.
                this.remotePlatformVersion = header.getHeadersValues().getOrDefault(HEADER_PLATFORM_VERSION, "");

                // See if we can serialize java objects remotely
                remoteAllowsJavaSerialization = Boolean.parseBoolean(header.getHeadersValues().getOrDefault(HEADER_ALLOW_JAVA_SERIALIZATION, "true"));

                // Set directly into route manager
                Set<ServerRouteDetails> routeSet = (routes == null || routes.length == 0) ? null : new HashSet<>(Arrays.asList(routes));

                if (logger.isDebugEnabled()) {
                    debug(String.format("Updated details received. Remote platform version='%s'. Reply requested? %s, ServerId: %s, Routable servers: %s, Remote allows Java Serialization? %s",
                            remotePlatformVersion, doReply, remoteServerAddress, routeSet, remoteAllowsJavaSerialization));
                }

                // routeSet is null when the remote listed no routes.
                centralManager.getRouteManager().updateAvailableServers(getId(), routeSet);

                // Check for a source header
                this.setRemoteServerAddress(ServerId.fromString(header.getHeadersValues().get("_source_")));

                // Handle sending reply if requested
                if (doReply) {
                    MetroExecutors.SharedExecutor.submit(() -> {
                        // The reply is forced but does not ask for a reply, so the remote answers
                        // once and the exchange stops there.
                        updateDetailsOnRemote(false, true);
                    });
                }

                // Tell message send manager that transport is waiting for message
                boolean available;
                // Read under the same lock that connectionChanged uses to update lastState.
                synchronized (this) {
                    available = lastState == ConnectionEvent.ConnectStatus.Running;
                }

                if (available) {
                    msm.setTransportWaiting();
                } else {
                    msm.setTransportAvailable(false);
                }
            } else {
                throw new UnknownIntentException(intentName, remoteServerAddress);
            }
        } else {
            warn("Message received against connection that is no longer valid.");
        }
    }

    /**
     * The returned future completes normally on success and exceptionally on a decode error or
     * local handling error. For proxied messages it is passed to handleProxy to complete.
     */
    public CompletableFuture<Void> handleIncoming(HttpChannelMeta meta, ServerId serverId, TransportMessage data) {

        CompletableFuture<Void> ret = new CompletableFuture<>();

        ServerMessage sm = null;
        ServerMsgProto.ServerMessagePB pb = null;
        ServerMessage.ServerMessageHeader header;

        // Extract the information from the transport layer
        try {
            // Direct protobuf leaves sm null and keeps pb. Streaming protobuf builds sm from the
            // header and stream. Any other form is parsed whole into a ServerMessage with its own
            // header.
            if (data.isProtobufDirectMessage()) {
                ProtoDirectMsg protoMsg = data.getProtobufMsg();
                ServerMsgHeaderProto.ServerMessageHeaderPB headerPB = protoMsg.headerPb();
                pb = protoMsg.message();
                header = this.smHeaderSerializer.fromProtobufMessage(headerPB);
            } else if (data.isProtobufStreamingMessage()) {
                ServerMsgHeaderProto.ServerMessageHeaderPB headerPB = data.getServerMessageHeaderPB();
                header = this.smHeaderSerializer.fromProtobufMessage(headerPB);
                sm = ServerMessage.createFromStream(header, data.getStream());
            } else {
                sm = ServerMessage.createFrom(data);
                header = sm.getHeader();
            }
        } catch (Exception e) {

            // On an incoming build error here, we can't really reply back because we don't have the sending
            // server or the message ID. This error is just logged at our end.
            error("Error decoding incoming message.", e);
            // No handling is attempted; the caller sees the decode failure only through the
            // future.
            ret.completeExceptionally(e);
            return ret;
        }

        // Tag log output with the sending gateway
        ServerId sendingServer = ServerId.fromString(header.getHeadersValues().get("_source_"));

        // Try-with-resources removes this SLF4J MDC key when handling ends; it is a different key
        // from the one set by setMdc.
        try (MDC.MDCCloseable ignored = MDC.putCloseable("gan-remote-gateway-name", sendingServer.toDescriptiveString())) {

            // We seed the security context with what we know about the incoming
            updateSecurityContext(header);

            // See if this message can be handled locally
            if (centralManager.isEndOfRoute(serverId)) {

                Exception errResult = null;

                // Handle connection message
                if (header.getIntentName().startsWith(CONN_MSG_BASE)) {
                    // Exceptions from here, such as UnknownIntentException, are caught by the
                    // outer catch and fail the future.
                    handleConnectionMessage(header, sm, pb);
                } else {
                    try {

                        // Attempt to fire this off to local server
                        errResult = centralManager.handleLocal(meta, header, sm, pb);
                    } catch (LocalException le) {
                        setMdc();
                        logger.debug("Local exception thrown handling incoming message. Will be sent to calling server.", le);
                        clearMdc();
                        errResult = le;
                    }
                }

                if (errResult == null) {
                    ret.complete(null);
                } else {
                    ret.completeExceptionally(errResult);
                }

            } else {

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Calling handleProxy for target server '%s' and server message %s", serverId.getServerName(), header));
                }

                // The future is not completed here; handleProxy receives it and is responsible for
                // it.
                centralManager.handleProxy(serverId, header, sm, pb, ret);
            }
        } catch (Exception e) {
            error("Error handling incoming message.", e);
            ret.completeExceptionally(e);
        }

        return ret;
    }

    /**
     * Writes into the thread-local context, so only code on the calling thread sees these values.
     * A missing "_ver_" becomes "1", a missing "_prx_" becomes "0", and "_source_" is passed as
     * found.
     */
    public void updateSecurityContext(ServerMessage.ServerMessageHeader header) {
        SecurityContext ctx = SecurityContextThreadLocal.instance().get();

        String headerVersion = header.getHeadersValues().get("_ver_");
        ctx.put("version", headerVersion == null ? "1" : headerVersion);
        ctx.put("src_id", header.getHeadersValues().get("_source_"));

        String proxyDepth = header.getHeadersValues().get("_prx_");
        ctx.put("proxy_hops", proxyDepth == null ? "0" : proxyDepth);
    }

    public Optional<List<X509Certificate>> getCertificateChain() {
        // Only WebSocket connections supply certificates. After shutdown conn is null, instanceof
        // fails, and the result is empty.
        if (conn instanceof WebSocketConnection) {
            WebSocketConnection metroConn = (WebSocketConnection) conn;
            return metroConn.getSSLCertificates();
        } else {
            return Optional.empty();
        }
    }

    /**
     * Byte rates come from the WebSocket meters. Other connection types, or a shut-down watcher,
     * yield empty.
     */
    public Optional<Double> getOutgoingOneMinRate() {
        Double outgoingByteRate = null;

        if (conn instanceof WebSocketConnection) {
            WebSocketConnection webSocket = (WebSocketConnection) conn;
            outgoingByteRate = webSocket.getOutgoingMeter().getOneMinuteRate();
        }

        return Optional.ofNullable(outgoingByteRate);
    }

    public Optional<Double> getIncomingOneMinRate() {
        Double incomingByteRate = null;

        if (conn instanceof WebSocketConnection) {
            WebSocketConnection webSocket = (WebSocketConnection) conn;
            incomingByteRate = webSocket.getIncomingMeter().getOneMinuteRate();
        }

        return Optional.ofNullable(incomingByteRate);
    }

    public Optional<Integer> getSessionId() {
        Integer sessionId = null;

        // Like the rates above, a session id exists only for a WebSocket connection.
        if (conn instanceof WebSocketConnection) {
            WebSocketConnection webSocket = (WebSocketConnection) conn;
            sessionId = webSocket.getSessionId();
        }

        return Optional.ofNullable(sessionId);
    }

    public Object getConnectionProperty(String key) {
        Object value = null;

        Optional<Properties> propsOpt = conn.getConnectionProperties();
        if (propsOpt.isPresent()) {
            // Uses Properties.get rather than getProperty, so a non-String value is returned as
            // is; null means no properties or no such key.
            value = propsOpt.get().get(key);
        }

        return value;
    }

    public void addConnectionStateListener(ConnectionStateListener listener) {
        conn.addConnectionStateListener(listener);
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        conn.removeConnectionStateListener(listener);
    }

    public String getSerializer() {
        return serializer;
    }

    /**
     * Each logging helper brackets one call with setMdc and clearMdc, so the connection id does
     * not stay on the thread for unrelated log lines.
     */
    private void debug(String msg) {
        setMdc();
        logger.debug(msg);
        clearMdc();
    }

    private void info(String msg) {
        setMdc();
        logger.info(msg);
        clearMdc();
    }

    private void error(String msg, Throwable e) {
        setMdc();
        logger.error(msg, e);
        clearMdc();
    }

    private void warn(String msg) {
        setMdc();
        logger.warn(msg);
        clearMdc();
    }

    /**
     * Adds the key only once the remote address is known, using its descriptive string in lower
     * case. clearMdc removes it either way.
     */
    private void setMdc() {
        // Puts the remote connection id into the Log4j MDC for diagnostics
        if (remoteServerAddress != null) {
            org.apache.log4j.MDC.put("gan-remote-connection-id",
                    remoteServerAddress.toDescriptiveString().toLowerCase());
        }
    }

    private void clearMdc() {
        org.apache.log4j.MDC.remove("gan-remote-connection-id");
    }

    public String getRemotePlatformVersion() {
        return remotePlatformVersion;
    }

    public boolean remoteAllowsJavaSerialization() {
        return remoteAllowsJavaSerialization;
    }

    /**
     * Immutable pair of message and time, created anew by each reportError call.
     */
    public static class ErrorInfo {
        public final String errMsg;
        public final Date errDate;

        public ErrorInfo(String errMsg, Date errDate) {
            this.errMsg = errMsg;
            this.errDate = errDate;
        }
    }
}
