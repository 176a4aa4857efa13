package com.garvozo.metro.impl;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.gson.JsonObject;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.CallableEntityUtils;
import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RouteChangeListener;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.api.ex.ApplicationException;
import com.garvozo.metro.api.ex.IncompatibleException;
import com.garvozo.metro.api.ex.IntentRemovedException;
import com.garvozo.metro.api.ex.LocalException;
import com.garvozo.metro.api.ex.NoRouteToServerException;
import com.garvozo.metro.api.ex.TimeoutExpiredException;
import com.garvozo.metro.api.ex.UnknownCodecException;
import com.garvozo.metro.api.ex.UnknownIntentException;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.api.security.SecurityManager;
import com.garvozo.metro.api.versioning.VersionAdapter;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.common.ConnectionLifecycleListener;
import com.garvozo.metro.common.ConnectionRemovedListener;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.broadcast.BroadcastEventDispatcher;
import com.garvozo.metro.impl.codecs.FileStreamCodec;
import com.garvozo.metro.impl.protocol.HttpChannelMeta;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.impl.protoserializers.ServerMessageHeaderSerializer;
import com.garvozo.metro.impl.protoserializers.ServerMessageSerializer;
import com.garvozo.metro.impl.security.DefaultSecurityManager;
import com.garvozo.metro.impl.services.RedundancyService;
import com.garvozo.metro.impl.services.RedundancyServiceImpl;
import com.garvozo.metro.impl.services.ServiceInvocation;
import com.garvozo.metro.impl.services.ServiceManagerImpl;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.garvozo.metro.impl.transport.AbstractTransportAdapter;
import com.garvozo.metro.impl.transport.ProtoDirectMsg;
import com.garvozo.metro.impl.transport.ProtoStreamingMsg;
import com.garvozo.metro.impl.transport.ServerMessage;
import com.garvozo.metro.protocolbuffers.ServerMsgHeaderProto;
import com.garvozo.metro.protocolbuffers.ServerMsgProto;
import com.garvozo.metro.utils.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.log4j.MDC;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The default implementation of the {@link CentralManager} interface. A number
 * of protected methods exist to aid subclasses in their tasks.
 */
@SuppressWarnings({"checkstyle:MissingJavadocType", "checkstyle:MissingJavadocMethod", "checkstyle:DesignForExtension"})
public class CentralManagerImpl implements CentralManager, ConnectionLifecycleListener, ServerListener,
        ConnectionRemovedListener {

    public static final Logger MSG_ROUTE_LOGGER = MetroLoggers.getLogger("CentralManager.MessageRouting");

    // Key under which listeners for every server are registered
    private static final ServerId ALL_SERVERS = new ServerId("");

    private final Logger mgrLogger = MetroLoggers.getLogger("CentralManager");

    private final RoutingManager routeManager;
    private final Map<ServerId, Server> servers = Collections.synchronizedMap(new HashMap<>());

    private final ConcurrentMap<RemoteSystemId, ConnectionWatcher> connections = new ConcurrentHashMap<>();
    private final Map<ServerId, Date> intentCommTimeMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<ServerId, List<ServerListener>> serverListeners = new HashMap<>();
    private final Map<String, Intent> intents = Collections.synchronizedMap(new HashMap<>());
    private final RpcTaskManager rpcTaskManager = new RpcTaskManager("Manager.RPCManager");

    private final ServiceManagerImpl serviceManager;
    private final SecurityManager securityManager;

    private final MetricRegistry registry;
    private final ConnectionRemovedListener connectionRemovedListener;
    private final Meter proxyMsgsPerSec;
    private final ServerMessageHeaderSerializer smHeaderSerializer = new ServerMessageHeaderSerializer();
    private final ServerMessageSerializer smSerializer = new ServerMessageSerializer();

    private final BroadcastEventDispatcher broadcastEventDispatcher;

    private ServerId thisServerAddress;
    private ServerId.ActivityLevel activityLevel = ServerId.ActivityLevel.Basic;
    private boolean enableProxyServiceIntercepts = false;

    /**
     * Creates a new manager with a {@link DefaultSecurityManager} and its own {@link MetricRegistry},
     * and without a connection removal listener.
     * <b>Implementation Note:</b>
     * You need to execute the {@link #startup()} method after construction
     * to properly initialize the manager to be used.
     *
     * @param serverId the remote address this manager will use when
     *                 communicating with remote servers.
     */
    public CentralManagerImpl(ServerId serverId) {
        this(serverId, new DefaultSecurityManager(), new MetricRegistry(), null);
    }

    /**
     * Creates a new manager using the given {@link SecurityManager} and {@link MetricRegistry}
     * implementations.
     * <b>Implementation Note:</b>
     * You need to execute the {@link #startup()} method after construction
     * to properly initialize the manager to be used.
     *
     * @param serverId           the remote address this manager will use when
     *                           communicating with remote servers.
     * @param securityManager    the SecurityManager to use
     * @param registry           the MetricRegistry to use
     * @param connectionRemovedListener an event listener for connection removal
     */
    public CentralManagerImpl(
        ServerId serverId,
        SecurityManager securityManager,
        MetricRegistry registry,
        ConnectionRemovedListener connectionRemovedListener
    ) {
        thisServerAddress = serverId;
        this.securityManager = securityManager;
        this.registry = registry;
        this.connectionRemovedListener = connectionRemovedListener;

        // initialize service manager
        serviceManager = new ServiceManagerImpl(this, securityManager, registry);
        routeManager = new RoutingManager(this);
        broadcastEventDispatcher = new BroadcastEventDispatcher(this);
        proxyMsgsPerSec = registry.meter("gateway-network.proxyMsgsPerSec");
    }

    public void updateServerId(ServerId newId) {
        // Only acts on a real change. The metric and route of the Server under the old id are
        // removed, but the Server entry itself stays in the map.
        if (!thisServerAddress.equals(newId)) {
            ServerId old = thisServerAddress;
            mgrLogger.debug("This local server id has changed to '{}'", newId.toEncodedString());
            thisServerAddress = newId;
            Server s = servers.get(old);
            if (s != null) {
                registry.remove(String.format("GANConnection.Incoming.MsgPerSec.%s",
                        s.getServerAddress().toEncodedString()));
                routeManager.removeRoute(s);
            }
            // Routing is told about the old id even when no Server existed for it.
            routeManager.notifyLocalServerIdChanged(old);
            proxyRoutesChanged();
        }
    }

    public void serverAddressChanged(@Nullable ServerId previousAddress, @Nullable ServerId address) {
        if (previousAddress != null) {
            // Only an existing Server is shut down and announced as NotDefined. The new address
            // creates nothing here.
            Server oldServer = servers.remove(previousAddress);
            if (oldServer != null) {
                oldServer.shutdown();
                serverStateChanged(previousAddress, ServerState.NotDefined);
            }
        }
    }

    @Override
    public void onConnectionRemoved(RemoteSystemId remoteSystemId, Connection.@Nullable Direction direction) {
        if (connectionRemovedListener != null) {
            connectionRemovedListener.onConnectionRemoved(remoteSystemId, direction);
        }
    }

    /**
     * Provides the activity level for this node, we assume that anything that wants to drive
     * activity level will have it's own way to update it.
     *
     * @return the activity level for this node.
     */
    @Override
    public ServerId.ActivityLevel getRedundancyActivityLevel() {
        return activityLevel;
    }

    public void updateActivityLevel(ServerId.ActivityLevel level) {
        this.activityLevel = level;
    }

    public RpcTaskManager getRpcManager() {
        return rpcTaskManager;
    }

    /**
     * Returns the route manager stored with this object.
     */
    public RoutingManager getRouteManager() {
        return routeManager;
    }

    public void addRouteChangeListener(RouteChangeListener listener) {
        routeManager.addRouteChangeListener(listener);
    }

    public void removeRouteChangeListener(RouteChangeListener listener) {
        routeManager.removeRouteChangeListener(listener);
    }

    /**
     * Initializes the manager to start processing messages and handling requests.
     */
    public void startup() {
        // Setup the service manager
        serviceManager.setup();

        // The redundancy service is registered after setup and before startup, so it starts along
        // with the other services.
        RedundancyServiceImpl redundancyService = new RedundancyServiceImpl(this);
        serviceManager.registerService(RedundancyService.class, redundancyService);

        // Initialize the metrics, for now, we create these gauges here.
        initGauges();
        // Gauges are registered before the services start, so the metrics exist from the first
        // message.
        broadcastEventDispatcher.startup();
        serviceManager.startup();
    }

    /**
     * Terminates the manager, stopping service queues, terminating connections, and stopping message processing.
     */
    public void shutdown() {
        // Routing stops first and services second, so no new work is routed into services that are
        // closing. Connections are then closed with restart requested.
        routeManager.shutdown();
        serviceManager.unregisterService(RedundancyService.class);
        // shutdown services
        serviceManager.shutdown();
        servers.values()
                .forEach(server -> registry.remove(String.format("GANConnection.Incoming.MsgPerSec.%s",
                        server.getServerAddress().toEncodedString())));
        // Every watcher is shut down before the map is cleared.
        connections.values().forEach(cw -> cw.shutdown(true, "System shutdown"));
        connections.clear();
        intentCommTimeMap.clear();

        // Remove the metrics
        removeGauges();
        broadcastEventDispatcher.shutdown();
    }

    @Override
    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * Returns the remote address for the manager.
     *
     * @return the remote address that represents this endpoint.
     */
    @Override
    public ServerId getServerAddress() {
        return thisServerAddress;
    }

    /**
     * Provides the ConnectionWatchers monitoring the status of the currently active connections.
     *
     * @return the collection of connections being watched.
     */
    public Collection<ConnectionWatcher> getConnections() {
        return Collections.unmodifiableCollection(connections.values());
    }

    /**
     * Retrieves the ConnectionWatcher for the provided ConnectionId.
     *
     * @param connectionId the id of the connection to get
     * @return the ConnectionWatcher if found
     */
    public Optional<ConnectionWatcher> getConnection(RemoteSystemId connectionId) {
        return Optional.ofNullable(connections.get(connectionId));
    }

    /**
     * Constructs the set of server status' for each of the known servers and connections.
     */
    @Override
    public List<ServerStatus> getServerStatus() {
        // Keyed by server id so each server appears once.
        Map<ServerId, ServerStatus> ret = new HashMap<>();
        // First gather up all the proxy/connection provided servers
        connections.forEach(
            (remoteId, cw) -> cw.getRoutedServers()
                .forEach(svr -> ret.put(
                    svr.getServerAddress(),
                    new ServerStatusImpl(svr.getServerAddress(), svr.getState(), remoteId)
                ))
        );
        // Lastly include the locally known servers and their status' for servers not routed by a connection.
        servers.forEach((k, v) -> {
            // Status from a connection that routes the server takes precedence over the locally
            // held Server entry. The local entry is only used when no connection reports that
            // server.
            if (!ret.containsKey(k)) {
                ret.put(k, new ServerStatusImpl(v.getServerAddress(), v.getState()));
            }
        });
        return new ArrayList<>(ret.values());
    }

    /**
     * Returns the list of servers known by the manager.
     */
    @Override
    public List<ServerId> getKnownServers() {
        // Streaming a synchronized map's values must hold the map's own lock, otherwise concurrent
        // puts can break the iteration.
        synchronized (servers) {
            return servers.values().stream().map(Server::getServerAddress).collect(Collectors.toList());
        }
    }

    /**
     * Registers the listener to receive updates from all of the servers known by the manager.
     */
    @Override
    public void addServerListener(ServerListener listener) {
        addServerListener(null, listener);
    }

    /**
     * Registers the listener to receive updates from the server provided. Will be notified of renames.
     */
    @Override
    public void addServerListener(ServerId server, ServerListener listener) {
        // A null server registers under the shared key and hears about every server.
        ServerId id = server == null ? ALL_SERVERS : server;
        synchronized (serverListeners) {
            List<ServerListener> listeners = serverListeners.computeIfAbsent(id, k -> new ArrayList<>());
            listeners.add(listener);
        }

        // This identity check against the shared key works because null was mapped to that exact
        // instance above.
        if (id == ALL_SERVERS) {
            // A new listener is immediately sent the current state. A specific server that is
            // unknown is reported as NotDefined.
            getServerStatus().forEach(ss -> listener.serverStateChanged(ss.getServerId(), ss.getState()));
        } else {
            listener.serverStateChanged(server, getServerState(server));
        }
    }

    /**
     * Unregisters the listener from receiving updates for any of the servers known by the manager.
     */
    @Override
    public void removeServerListener(ServerListener listener) {
        removeServerListener(null, listener);
    }

    /**
     * Unregisters the listener from a specific server, or all servers if the <code>server</code> parameter is {@code null}
     */
    @Override
    public void removeServerListener(ServerId server, ServerListener listener) {
        ServerId id = server == null ? ALL_SERVERS : server;
        synchronized (serverListeners) {
            List<ServerListener> listeners = serverListeners.get(id);
            if (listeners != null) {
                listeners.remove(listener);
                // Empty lists are dropped so the map only holds ids that still have listeners.
                if (listeners.isEmpty()) {
                    serverListeners.remove(id);
                }
            }
        }
    }

    /**
     * Notifies listeners that a server has changed state.
     */
    @Override
    public void serverStateChanged(ServerId server, ServerState state) {
        // Listeners are copied under the lock and called outside it, so a listener can add or
        // remove listeners without deadlocking or breaking the iteration. Per-server listeners run
        // before the all-server ones.
        List<ServerListener> toNotify = new LinkedList<>();
        synchronized (serverListeners) {
            toNotify.addAll(serverListeners.getOrDefault(server, Collections.emptyList()));
            toNotify.addAll(serverListeners.getOrDefault(ALL_SERVERS, Collections.emptyList()));
        }
        toNotify.forEach(l -> l.serverStateChanged(server, state));
    }

    /**
     * Provides the current state for the provided server, or ServerState.NotDefined if it's not known.
     *
     * @param serverAddress the address of the server to look up.
     * @return the current ServerState for the provided server.
     */
    @Override
    public ServerState getServerState(ServerId serverAddress) {
        ServerInterface si = getServer(serverAddress, false);
        return si == null ? ServerState.NotDefined : si.getState();
    }

    /**
     * Retrieves the server information for the provided server address if it is known by the manager.
     *
     * @param serverId the server id.
     * @return the server interface if it exists.
     */
    @Override
    public ServerInterface getServerIfKnown(ServerId serverId) {
        return servers.get(serverId);
    }

    /**
     * Returns the server matching the server name provided. If one does not exist, it will be
     * created.
     *
     * @param serverId the address of the server in question
     * @return the server matching the server name provided
     */
    @Override
    public ServerInterface getServer(ServerId serverId) {
        return getServer(serverId, true);
    }

    /**
     * Returns the server matching the server name provided. If one does not exist, it may or
     * may not be created based on the value of the create parameter.  Specialized method that adds
     * extra processing for meta properties.
     *
     * @param serverId                the address of the server in question
     * @param create                  true to create a server, false
     *                                otherwise.
     * @param serializer              the platform type of the server.
     * @param allowJavaSerialization flag to determine java serialization acceptance.
     * @return the server matching the server name provided
     */
    protected Server getServer(
        ServerId serverId, boolean create, String serializer, boolean allowJavaSerialization) {

        // With create false and an unknown id, the lookup returns null and the setter call below
        // fails.
        Server ret = getServer(serverId, create);
        ret.setSerializer(serializer);
        ret.setAllowsJavaSerialization(allowJavaSerialization);
        return ret;
    }

    /**
     * Returns the server matching the server name provided. If one does not exist, it may or
     * may not be created based on the value of the create parameter.
     *
     * @param serverId the address of the server in question
     * @param create   true to create a server, false
     *                 otherwise.
     * @return the server matching the server name provided, or null
     */
    protected Server getServer(ServerId serverId, boolean create) {
        Server ret;
        // Lookup and creation run under one lock, so two callers never create two Server objects
        // for the same id.
        synchronized (servers) {
            ret = servers.get(serverId);
            if (ret == null && create) {
                mgrLogger.debug("Creating server for address: {}", serverId);
                ret = new Server(serverId, this);
                servers.put(serverId, ret);
            }
        }
        return ret;
    }

    /**
     * Registers a connection for polling and handling of received information.
     * This will typically only be used for connections initiated by an external source.
     *
     * @param connection the connection to register and monitor
     */
    @Override
    public void registerConnection(Connection connection) {
        // The connection id is in the logging context only while registering, so the
        // ConnectionWatcher setup logs carry it.
        MDC.put("gan-remote-connection-id", connection.getId().id);
        mgrLogger.info("Registering connection: {}", connection.getId().getSystemName());
        ConnectionWatcher cw = new ConnectionWatcher(this);
        cw.initialize(connection);
        // The new watcher replaces any watcher already stored under the same id. The previous
        // watcher is not shut down here.
        connections.remove(connection.getId());
        connections.put(connection.getId(), cw);
        MDC.remove("gan-remote-connection-id");
    }

    /**
     * Unregisters a connection that was watched.
     *
     * @param connectionId the id of the connection to unregister
     * @param restart true if the connection should be restarted, false otherwise
     * @param reason the reason for the connection removal
     */
    @Override
    public void unregisterConnection(RemoteSystemId connectionId, boolean restart, String reason) {
        MDC.put("gan-remote-connection-id", connectionId.id);
        mgrLogger.info("Unregistering connection: {}", connectionId.getSystemName());
        // Removed before shutdown, so lookups stop finding the watcher while it is closing. An
        // unknown id is ignored.
        ConnectionWatcher cw = connections.remove(connectionId);
        if (cw != null) {
            cw.shutdown(restart, reason);
        }
        MDC.remove("gan-remote-connection-id");
    }

    /**
     * Registers an intent implementation within the manager.
     * <p>
     * NB: This should ONLY be used for system local handlers of messages.
     * DO NOT use this method for registering your custom intents into the gateway.
     *
     * @param intent the intent to register
     */
    @Override
    public void registerIntent(Intent intent) {
        mgrLogger.debug("Registered intent '{}'", intent.getName());
        synchronized (intents) {
            // Intents are keyed by base name. A second registration under the same base name
            // replaces the first, after a warning.
            String key = CallableEntityUtils.getBaseName(intent.getName());
            if (intents.containsKey(key)) {
                mgrLogger.warn("The intent named '{}' has been registered multiple times.", key);
            }
            // The class is registered with the security manager before the intent becomes visible
            // in the map.
            this.securityManager.registerEntity(intent.getClass());
            this.intents.put(key, intent);
        }
    }

    /**
     * Retrieves the intent from the provide registry with the provided name.
     *
     * @param intentName the intent's name to locate.
     * @return an Optional containing the Intent if it was found, or an empty Optional if it was not.
     */
    @Override
    public Optional<Intent> retrieveIntent(String intentName) {
        return Optional.ofNullable(intents.get(CallableEntityUtils.getBaseName(intentName)));
    }

    /**
     * Removes the given intent name if it still exists.  This will not kill any intents created prior to this call
     * and any future messages for this intent will result in an UnknownIntentException.
     * This will not throw an exception if the intent name does not exist.
     * <p>
     * @param intentName the name of the intent to be removed
     */
    @Override
    public void unregisterIntent(String intentName) {
        // The same base-name key as registration, so a versioned name removes the unversioned
        // entry.
        String key = CallableEntityUtils.getBaseName(intentName);
        Intent value = intents.remove(key);
        mgrLogger.debug("Unregistered intent '{}'. Found? {}", key, value != null);
        if (value != null) {
            securityManager.unregisterEntity(value.getClass());
        }
    }

    /**
     * Handles the intent request from a remote endpoint and performs all processing for the message as appropriate.
     *
     * @param meta   metadata about the underlying HTTP connection between the two servers
     * @param header the header transmitted with the message.
     * @param data   the source data used to create the payload.
     * @param pb     alternate serialization of the source data
     */
    public Exception handleLocal(
        HttpChannelMeta meta, ServerMessage.ServerMessageHeader header,
        @Nullable ServerMessage data,
        ServerMsgProto.@Nullable ServerMessagePB pb
    ) throws LocalException {
        ServerId sendingServer = ServerId.fromString((String) header.getHeadersValues().get("_source_"));
        Server theServer = getServer(sendingServer, false);

        // The connection id is in the logging context only for this block. The closeable removes
        // it even on the early incompatible return.
        try (var ignored2 = org.slf4j.MDC.putCloseable("gan-remote-connection-id", meta.connectionId())) {
            // Check the server's state, if it's incompatible we will do nothing with this message.
            if (theServer != null && ServerState.Incompatible == theServer.getState()) {
                if (MSG_ROUTE_LOGGER.isDebugEnabled()) {
                    MSG_ROUTE_LOGGER.debug("Remote gateway platform version must be 8.0 or later to communicate "
                            + "with this gateway");
                }
                return new IncompatibleException();
            }

            if (MSG_ROUTE_LOGGER.isDebugEnabled() || MSG_ROUTE_LOGGER.isTraceEnabled()) {
                if (pb != null) {
                    if (MSG_ROUTE_LOGGER.isTraceEnabled()) {
                        MSG_ROUTE_LOGGER.trace("Message[{}] received for this node: header='{}', body='{}'",
                                meta.protoMsgId(),
                                header,
                                ProtobufUtil.protobufMsgToJson(pb)
                        );
                    } else {
                        MSG_ROUTE_LOGGER.debug("Message[{}] received for this node: header='{}'", meta.protoMsgId(),
                                header);
                    }
                } else {
                    MSG_ROUTE_LOGGER.debug("Message[{}] received for this node: '{}'", meta.protoMsgId(), header);
                }
            }
        }

        // Update the last received time for the sending server for the fact we have just received a message from it as
        // completely separate to being able to propagate received data.
        setLastReceivedIntentTime(sendingServer);

        // Find the intent to be processed.
        String intentName = header.getIntentName();
        // RPC reply intents come from the RPC task manager, and all others come from the
        // registered intents map.
        boolean isRpc = rpcTaskManager.isRpc(intentName);
        Intent intent = isRpc ? rpcTaskManager.getRpcIntent(intentName) : intents.get(intentName);
        // A missing intent is reported before the null-sender check, so an unknown intent from a
        // sender without an address still yields an unknown or removed intent error.
        if (intent == null) {
            return handleNullIntent(isRpc, intentName, sendingServer);
        }

        if (sendingServer == null) {
            return new IllegalArgumentException("The message doesn't not contain a valid return server address.");
        }

        // perform a security check here.
        try {
            // RPC reply intents skip the entity access check. Only registered intents are checked
            // against the security context of the current thread.
            if (!isRpc) {
                securityManager.checkEntityAccess(SecurityContextThreadLocal.instance().get(), intent.getClass());
            }
        } catch (Exception e) {
            // Security failures are thrown as a LocalException with ACCESS_DENIED. Other failures
            // in this method are returned to the caller, not thrown.
            throw new LocalException("Security validation failed.", e, ErrorCodes.ACCESS_DENIED);
        }

        DiagnosticIdentifier diagId = intent.getDiagnosticId();
        diagId.setProtoId(meta.protoMsgId());

        // Create an operation task to track things moving through the incoming queue.
        Server sendingSvr = getServer(sendingServer, true);
        try (var task = sendingSvr.getIncomingTracker().newTask(sendingSvr, diagId)) {

            DeserializedResult dr = decodeMessage(intent, sendingServer, header, data, pb);
            // Decode errors are returned as-is. By this point the intent has already been told
            // through failed().
            if (dr.ex != null) {
                return dr.ex;
            }
            Object dataObj = dr.dataObj;

            Object result;
            int targetIntentVersion = header.getIntentVersion();
            Optional<DiagnosticIdentifier> newId = Optional.empty();
            String returnIntent = (String) header.getHeadersValues().get("_rpcintent_");
            try {
                VersionAdapter va = CallableEntityUtils.getVersionAdapter(intent);
                // Incoming data is adapted to the local intent version before receive, and the
                // return value is adapted back to the caller's version. This lets peers on
                // different intent versions interoperate.
                Object invocationData = va.adaptIncomingInvocation(targetIntentVersion, dataObj);
                // An intent may supply a per-call diagnostic id. When it does, the running task is
                // relabelled so tracking shows the specific call.
                newId = intent.getDiagnosticIdForCall(sendingServer, invocationData);
                if (newId.isPresent()) {
                    task.updateId(newId.get());
                }

                maybeLogIncomingInvocationData(dataObj, newId.orElse(diagId));
                result = va.adaptOutgoingReturn(targetIntentVersion, invocationData,
                        intent.receive(sendingServer, invocationData));
            } catch (Exception e) {
                String msg = String.format("Error encountered processing call to intent '%s' from server '%s'",
                        intent.getName(), sendingServer);
                MSG_ROUTE_LOGGER.debug(msg, e);
                return e;
            }

            // If we have a return intent, we'll send back the result as a message to that local
            // receiver intent.
            if (!StringUtils.isBlank(returnIntent)) {
                DiagnosticIdentifier returnId;
                // For versioned service invocations the reply id is derived from the per-call id,
                // so the result matches the specific service call rather than the generic intent
                // id.
                if ("_services.invoke_|2".equals(intent.getName()) && newId.isPresent()) {
                    returnId = newId.get().createResult();
                } else {
                    returnId = diagId.createResult();
                }

                returnId.destinationId(sendingServer.toDescriptiveString());
                dispatchRpcReturn(returnIntent, result, returnId, sendingServer);
            }
        }

        // Null means the message was handled without error.
        return null;
    }

    // Holds exactly one of the decoded payload or the decode error. The other field is null.
    private record DeserializedResult(@Nullable Object dataObj, @Nullable Exception ex) {
    }

    // An RPC name with no handler means the caller already stopped waiting, which is reported as
    // removed. A non-RPC name was never registered, which is reported as unknown.
    private ApplicationException handleNullIntent(boolean isRpc, String intentName, ServerId serverId) {
        if (isRpc) {
            MSG_ROUTE_LOGGER.debug("Received response for RPC intent '{}' that no longer exists", intentName);
            return new IntentRemovedException(intentName, serverId);
        } else {
            MSG_ROUTE_LOGGER.debug("Received request for unknown intent '{} ", intentName);
            return new UnknownIntentException(intentName, serverId);
        }
    }

    // Decodes the payload from either the protobuf form or the codec-encoded stream. The protobuf
    // form wins when both are present. Having neither counts as a decode error.
    private DeserializedResult decodeMessage(
        Intent intent, ServerId serverId, ServerMessage.ServerMessageHeader header,
        @Nullable ServerMessage data,
        ServerMsgProto.@Nullable ServerMessagePB pb
    ) {
        Object dataObj;
        String remoteGatewayVersion = "";
        Server server = getServer(serverId, false);
        if (server != null) {
            // An unknown sender or a missing "platformVersion" leaves the version blank, so no
            // remote version is set for the decode.
            remoteGatewayVersion = (String) server.getServerMetaProp("platformVersion").orElse("");
        }
        try {
            if (!StringUtils.isBlank(remoteGatewayVersion)) {
                try {
                    // The remote version is published through a thread-local only for the decode
                    // below. A version string that does not parse is ignored, and decoding then
                    // runs without a remote version.
                    AbstractTransportAdapter.REMOTE_GW_VERSION.set(Version.parse(remoteGatewayVersion));
                } catch (Exception e) {
                    // Swallow this since the platformVersion may not be parseable.
                }
            }

            if (pb != null) {
                // if there is a protobuf support for the message then we are receiving the
                // protocol buffers, we must take the payload and hand it off to the appropriate
                // protobuf serializer then get the intent to receive it.
                if (mgrLogger.isTraceEnabled()) {
                    String logMsg = "Decoding Protobuf direct message. header='{}', message='{}'";
                    mgrLogger.trace(logMsg, header, ProtobufUtil.protobufMsgToJson(pb));
                } else if (mgrLogger.isDebugEnabled()) {
                    mgrLogger.debug("Decoding Protobuf direct message. header='{}'", header);
                }

                ServerMessage sm = smSerializer.fromProtobufMessage(pb, header);
                dataObj = sm.getSource();

            } else if (data != null) {
                // decode the payload with the codec named in the header.
                MessageCodec codec = MessageCodecFactory.get().getCodec(header.getCodecName());
                if (codec == null) {
                    return new DeserializedResult(null, new UnknownCodecException(header.getCodecName()));
                } else {
                    if (mgrLogger.isDebugEnabled()) {
                        mgrLogger.debug("Decoding with the codec '{}'. header='{}'", codec.getId(), header);
                    }

                    // File streams may carry protobuf content. The "_protostream_" header picks
                    // the decoder and defaults to the plain one when absent.
                    if (codec instanceof FileStreamCodec) {
                        FileStreamCodec fsc = (FileStreamCodec) codec;
                        boolean isProtobuf = Boolean.parseBoolean((String) header.getHeadersValues()
                                .getOrDefault("_protostream_", "false"));
                        dataObj = isProtobuf ? fsc.protobufDecode(data.getSourceStream())
                                : fsc.decode(data.getSourceStream());
                    } else {
                        dataObj = codec.decode(data.getSourceStream());
                    }
                }
            } else {
                // Thrown so that the catch below reports it like any other decode failure and
                // calls intent.failed.
                throw new IllegalArgumentException("data object and pb object cannot both be null");
            }
        } catch (Exception decodeError) {
            MSG_ROUTE_LOGGER.debug("Error processing data for call.", decodeError);
            intent.failed(serverId, decodeError);
            return new DeserializedResult(null, decodeError);
        } finally {
            // Always clears the thread-local remote version, on success, on a decode error and on
            // an early codec return. Otherwise a pooled thread would carry this sender's version
            // into the next message it decodes.
            AbstractTransportAdapter.REMOTE_GW_VERSION.remove();
        }

        return new DeserializedResult(dataObj, null);
    }

    // Replies are queued on the sender's "_rpcReturn_" queue, creating the Server entry if needed.
    // orElseThrow fails the reply when that queue is absent.
    private void dispatchRpcReturn(
        String returnIntent, Object result, DiagnosticIdentifier returnId, ServerId returnServerId
    ) {
        Message resultMessage = Message.MessageBuilder.newMessage(returnIntent)
            .data(result)
            .diagnosticId(returnId)
            .build();

        if (MSG_ROUTE_LOGGER.isTraceEnabled()) {
            MSG_ROUTE_LOGGER.trace("Queuing rpc result to '{}': {}", returnIntent, resultMessage.getDiagnosticId()
                    .toFriendlyName());
        }

        ServerInterface server = getServer(returnServerId, true);
        MessageQueue rpcReturnQueue = server.getQueue("_rpcReturn_").orElseThrow();
        rpcReturnQueue.post(resultMessage);
    }

    // Trace level logs the payload contents, while debug level logs only the payload kind and task
    // name. Null payloads are not logged.
    private static void maybeLogIncomingInvocationData(Object dataObj, DiagnosticIdentifier logId) {
        if (dataObj != null) {
            if (MSG_ROUTE_LOGGER.isTraceEnabled()) {
                if (dataObj instanceof ServiceInvocation) {
                    String args = serviceInvocationToString((ServiceInvocation)dataObj);
                    MSG_ROUTE_LOGGER.trace("[incoming] Received ServiceInvocation for task '{}' with args [{}]",
                        logId.toFriendlyName(), args);
                } else if (dataObj instanceof ServiceResponse) {
                    String returnVal = serviceResponseToString((ServiceResponse)dataObj);
                    MSG_ROUTE_LOGGER.trace("[incoming] Received ServiceResponse for task '{}' with {}.",
                        logId.toFriendlyName(), returnVal);
                } else {
                    String dataAsStr = invocationDataToString(dataObj);
                    MSG_ROUTE_LOGGER.trace("[incoming] Received data for task '{}'. Data={}", logId.toFriendlyName(),
                            dataAsStr);
                }
            } else if (MSG_ROUTE_LOGGER.isDebugEnabled()) {
                if (dataObj instanceof ServiceInvocation) {
                    MSG_ROUTE_LOGGER.debug("[incoming] Received ServiceInvocation for task '{}'",
                        logId.toFriendlyName());
                } else if (dataObj instanceof ServiceResponse) {
                    MSG_ROUTE_LOGGER.debug("[incoming] Received ServiceResponse for task '{}'", logId.toFriendlyName());
                } else {
                    MSG_ROUTE_LOGGER.debug("[incoming] Received data for task '{}'", logId.toFriendlyName());
                }
            }
        }
    }

    // Only active at trace level. The gateway name is put in the logging context around these
    // lines and removed afterwards.
    public static void maybeLogOutgoingInvocationData(Message msg, String serverName) {
        if (MSG_ROUTE_LOGGER.isTraceEnabled()) {
            MDC.put("gan-remote-gateway-name", serverName);
            Object invocationData = msg.getData();
            var diagId = msg.getDiagnosticId();
            boolean isCallResult = diagId.isResult();

            if (invocationData != null) {
                if (invocationData instanceof ServiceInvocation) {
                    String args = serviceInvocationToString((ServiceInvocation)invocationData);
                    MSG_ROUTE_LOGGER.trace("[outgoing] Queuing ServiceInvocation for task '{}/{}'. Is call result? " +
                        "{}. Args=[{}]", diagId.getSystem(), diagId.getTask(), isCallResult, args);
                } else if (invocationData instanceof ServiceResponse) {
                    String returnVal = serviceResponseToString((ServiceResponse)invocationData);
                    MSG_ROUTE_LOGGER.trace("[outgoing] Queuing ServiceResponse for task '{}/{}' with {}. Is call " +
                        "result? {}.", diagId.getSystem(), diagId.getTask(), returnVal, isCallResult);
                } else {
                    String dataAsStr = invocationDataToString(invocationData);
                    MSG_ROUTE_LOGGER.trace("[outgoing] Queuing data for task '{}/{}'. Is call result? {}. Data={}.",
                        diagId.getSystem(), diagId.getTask(), isCallResult, dataAsStr);
                }
            } else {
                MSG_ROUTE_LOGGER.trace("[outgoing] Queuing outgoing call for task '{}/{}', dispatching with no data. " +
                    "Is call result? {}.", diagId.getSystem(), diagId.getTask(), isCallResult);
            }
            MDC.remove("gan-remote-gateway-name");
        }
    }

    // Null arguments are skipped entirely, so the separators only join the non-null ones. Nested
    // arrays are expanded, for example args {1, null, {2,3}} give "1,[[2, 3]]".
    private static String serviceInvocationToString(ServiceInvocation si) {
        StringBuilder builder = new StringBuilder();
        Object[] args = si.getArguments();
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg != null) {
                    if (!builder.isEmpty()) {
                        builder.append(",");
                    }

                    if (arg instanceof Object[]) {
                        var argArr = (Object[]) arg;
                        builder.append(String.format("[%s]", Arrays.toString(argArr)));
                    } else {
                        builder.append(arg);
                    }
                }
            }
        }
        return builder.toString();
    }

    // Arrays are printed element-wise, for example {1,2} gives "return value [[1, 2]]". Scalars
    // are quoted, for example "return value '5'".
    private static String serviceResponseToString(ServiceResponse sr) {
        if (sr.getResult() == null) {
            return "no return value";
        } else {
            Object result = sr.getResult();
            if (result instanceof Object[]) {
                var resultArr = (Object[]) result;
                return String.format("return value [%s]", Arrays.toString(resultArr));
            } else {
                return String.format("return value '%s'", sr.getResult());
            }
        }
    }

    // Same formatting rule as the response form: arrays expanded inside brackets, other values in
    // single quotes.
    private static String invocationDataToString(Object invocationData) {
        if (invocationData instanceof Object[]) {
            var resultArr = (Object[]) invocationData;
            return String.format("[%s]", Arrays.toString(resultArr));
        } else {
            return String.format("'%s'", invocationData);
        }
    }

    public void handleProxy(
        ServerId target, ServerMessage.ServerMessageHeader header,
        ServerMessage data,
        ServerMsgProto.ServerMessagePB msgPB,
        CompletableFuture<Void> transportFuture
    ) throws ProtobufSerializationException {
        // Implements the proxying of messages through the manager's routing resources

        Server s = getServer(target, false);
        // An unknown target is never created here. The transport is failed with a no-route error
        // instead.
        if (s == null) {
            MSG_ROUTE_LOGGER.warn("Received proxy message for unknown server '{}'", target);
            transportFuture.completeExceptionally(new NoRouteToServerException(target.toString()));
        } else {
            // Create a new ID based on the stored one from the incoming msg..
            ServerId sendingServerId = ServerId.fromString((String) header.getHeadersValues().get("_source_"));
            DiagnosticIdentifier id = DiagnosticIdentifier.createProxy(header, sendingServerId, target);
            // The sending server is created if unknown, so its incoming tracker can account for
            // the forwarded task.
            Server sendingSvr = getServer(sendingServerId, true);

            // results get a generic forwarding description, otherwise copy over the handler's diagnostic info
            if (id.isResult()) {
                id.task("Forward Request");
                id.description("Forwards a request through a proxy Gateway");
            } else {
                String targetIntent = header.getIntentName();
                Intent intent = intents.get(targetIntent);
                if (intent != null) {
                    DiagnosticIdentifier sourceId = intent.getDiagnosticId();
                    id.task(sourceId.getTask());
                    id.description(sourceId.getDescription());
                }

                // The enumerate-services call is answered locally only when intercepts are
                // enabled, the intent is registered here, and the local service manager knows at
                // least one service for the target.
                if (enableProxyServiceIntercepts && "_services.enumerate_".equals(targetIntent) && intent != null) {
                    String[] enumerations = serviceManager.getServiceEnumerations(target);
                    if (enumerations.length > 0) {
                        if (mgrLogger.isTraceEnabled()) {
                            mgrLogger.trace("Intercepting Enumerate Services call intended for '{}', the service " +
                                            "information will be returned from the local gateway instead.",
                                    target.toDescriptiveString()
                            );
                        }

                        try {
                            try (var task = sendingSvr.getIncomingTracker().newTask(sendingSvr, id)) {
                                int targetIntentVersion = header.getIntentVersion();
                                VersionAdapter va = CallableEntityUtils.getVersionAdapter(intent);
                                // There is no invocation data for an intercepted call, so null is
                                // passed as the incoming data to the version adapter.
                                Object result = va.adaptOutgoingReturn(targetIntentVersion, null, enumerations);
                                String returnIntent = (String) header.getHeadersValues().get("_rpcintent_");
                                dispatchRpcReturn(returnIntent, result, id, sendingServerId);
                                transportFuture.complete(null);
                            }
                            // A successful intercept answers the sender locally and returns
                            // without forwarding. If the intercept throws, the message falls
                            // through to the normal proxy path below.
                            return;
                        } catch (Exception e) {
                            mgrLogger.debug("Message cannot be intercepted", e);
                        }
                    }
                }
            }

            try (var task = sendingSvr.getIncomingTracker().newTask(sendingSvr, id)) {
                Message proxyMessage;
                // See if we need to send this message as protobuf messages.

                boolean isProtobufStream = Boolean.parseBoolean(
                    (String) header.getHeadersValues().getOrDefault("_protostream_", "false")
                );
                // The protobuf path is used when a protobuf body arrived or the header marks a
                // protobuf stream. A stream forwards the raw data behind a re-serialized header. A
                // direct message forwards the protobuf body.
                if (msgPB != null || isProtobufStream) {
                    // update the stats in the header, add the serverName and id into the
                    // header header properties before sending it off.
                    ServerMessage.ServerMessageHeader updatedHeader = updateHeaderForProxy(header);
                    ServerMsgHeaderProto.ServerMessageHeaderPB updatedHeaderPb =
                        smHeaderSerializer.toProtobufMessage(updatedHeader);
                    if (isProtobufStream) {
                        proxyMessage = Message.MessageBuilder.newMessage(header.getVersionedIntent())
                            .data(new ProtoStreamingMsg(updatedHeaderPb, data))
                            .diagnosticId(id)
                            .build();
                    } else {
                        proxyMessage = Message.MessageBuilder.newMessage(header.getVersionedIntent())
                            .data(new ProtoDirectMsg(updatedHeaderPb, msgPB))
                            .diagnosticId(id)
                            .build();
                    }
                } else {
                    // Create a new proxy server message with the old payload and send it off.
                    ServerMessage proxySM = ServerMessage.createForProxy(data);
                    proxyMessage = Message.MessageBuilder.newMessage(header.getVersionedIntent())
                        .data(proxySM)
                        .diagnosticId(id)
                        .build();
                }

                // Counted once per message that reaches the forwarding step. Intercepted calls and
                // calls for unknown targets are not counted.
                proxyMsgsPerSec.mark();

                // Proxy the message to the target server with a callback to notify the source of success..
                s.sendProxyMessage(proxyMessage, (b, t) -> {
                    // A timeout from the target is reported to the source transport as a normal
                    // completion. Any other failure completes the transport future exceptionally.
                    if (t != null && !(t instanceof TimeoutExpiredException)) {
                        transportFuture.completeExceptionally(t);
                    } else {
                        transportFuture.complete(null);
                    }
                });
            }
        }
    }

    // Builds a fresh header carrying the intent and codec name of the original. Every original
    // header value is then copied onto it.
    private ServerMessage.ServerMessageHeader updateHeaderForProxy(ServerMessage.ServerMessageHeader originalHeader) {
        // For now, just copy the original header.
        ServerMessage.ServerMessageHeader updatedHeader = new ServerMessage.ServerMessageHeader(
                originalHeader.getVersionedIntent(), originalHeader.getCodecName());

        // Every header value of the original is copied onto the new header first, so the values
        // set below take precedence.
        originalHeader.getHeadersValues().forEach((k, v) -> updatedHeader.getHeadersValues().put(k, v));

        updatedHeader.getHeadersValues().put("_ver_", originalHeader.getHeadersValues().get("_ver_"));
        // This lambda sees any "_prx_" value copied from the original and increments it; otherwise
        // the entry starts at "1".
        updatedHeader.getHeadersValues()
                .compute("_prx_", (k, v) -> v == null ? "1" : Integer.toString(Integer.parseInt(v) + 1));
        return updatedHeader;
    }

    /**
     * Normalizes the server name provided, allowing for certain operations to occur to indicate an alias should be
     * used.
     *
     * @param incoming the base server name to normalize
     * @return the normalized server name
     */
    protected String normalizeAddress(String incoming) {
        // default has nothing to do to normalize
        return incoming;
    }

    /**
     * Determines if the {@code serverName} provided is on the local gateway.
     *
     * @param incoming the return path for the message to be sent.
     * @return true if the source matches the manager's server name, false otherwise
     */
    protected boolean isEndOfRoute(ServerId incoming) {
        // A null route is treated as ending here. Otherwise the local id decides whether it is a
        // compatible target.
        return incoming == null || getServerAddress().isCompatibleForTarget(incoming);
    }

    /**************************************************************************************
     ** ConnectionLifecycleListener interface
     **************************************************************************************/
    @Override
    public void connectionCreated(Connection connection) {
        registerConnection(connection);
    }

    /**************************************************************************************
     ** ConnectionLifecycleListener interface
     **************************************************************************************/
    @Override
    public void connectionDestroyed(RemoteSystemId connectionId, String reason) {
        unregisterConnection(connectionId, false, reason);
    }

    /**
     * Retrieves the name of the server associated with the connection supplied.
     *
     * @param connectionId the id of the connection.
     * @return the server name for the connection, null if it is not known.
     */
    @Override
    public @Nullable
    ServerId getServerNameForConnection(RemoteSystemId connectionId) {
        ConnectionWatcher cw = connections.get(connectionId);
        if (cw != null && cw.getRemoteServerAddress() != null) {
            return cw.getRemoteServerAddress();
        } else {
            return null;
        }
    }

    /**
     * Retrieves the connection associated with a specific remote server address.
     *
     * @param remoteServerAddress the remote server address of the server to communicate with
     * @return the connection if it exists
     */
    @Override
    public ConnectionWatcher getConnectionForServer(ServerId remoteServerAddress) {
        // Only running connections to exactly this address count. If several match, the first in
        // the map's iteration order is returned, and that order is not fixed.
        List<ConnectionWatcher> watchers = connections.values().stream()
                .filter(cw -> cw.getRemoteServerAddress() != null
                        && cw.getRemoteServerAddress().equals(remoteServerAddress)
                        && ConnectionEvent.ConnectStatus.Running.equals(cw.getStatus()))
                .collect(Collectors.toList());
        ConnectionWatcher watcher = null;
        if (!watchers.isEmpty()) {
            watcher = watchers.get(0);
        }
        return watcher;
    }

    /**
     * Provides the most recent date of communication between the local gateway and the specified server.
     * If a running connection to that server exists, this is the last time traffic flowed over that connection;
     * otherwise it is the last time an intent from that server was received.
     *
     * @param serverAddress the address of the server
     * @return the optional representing the most recent date of communication between the local gateway and the
     *         specified server, or an empty Optional if none is known
     */
    public Optional<Date> getLastCommTime(ServerId serverAddress) {
        // A running direct connection takes precedence. Otherwise the time of the last intent
        // received through any route is used.
        ConnectionWatcher cw = getConnectionForServer(serverAddress);
        if (cw != null) {
            // this server is a direct route
            return cw.getLastCommTime();
        }
        // check to see if there were incoming proxied messages
        return getLastReceivedIntentTime(serverAddress);
    }

    /**
     * Sets the last received time for the given server.
     *
     * @param serverAddress the name of the incoming route, we place the last received time on this route.
     */
    public void setLastReceivedIntentTime(ServerId serverAddress) {
        // Stamped with the current wall-clock time on every received message. Entries are only
        // cleared at shutdown.
        intentCommTimeMap.put(serverAddress, new Date());
    }

    /**
     * Returns the last time an intent was received from the given server.
     *
     * @param serverAddress the name of the incoming route.
     * @return an Optional representing the date of the last communication over receipt in an intent from this server
     */
    public Optional<Date> getLastReceivedIntentTime(ServerId serverAddress) {
        return Optional.ofNullable(intentCommTimeMap.get(serverAddress));
    }

    /**
     * Returns the metric registry for the central manager.
     *
     * @return the metric registry.
     */
    public MetricRegistry getMetricRegistry() {
        return registry;
    }

    /**
     * This method initializes the gauges which will be used to report the performance metrics for the central manager
     */
    private void initGauges() {
        // This is how we will implement Sum(Connection.OutoingBytesPerSec)
        Gauge<Double> outgoingBytesAll = () -> getConnections().stream()
                .mapToDouble(cw -> cw.getOutgoingOneMinRate().orElse(0D))
                .sum();
        registry.register("gateway-network.OutgoingBytesSecAll", outgoingBytesAll);

        // This is how we will implement Sum(Connection.IncomingPerSec)
        Gauge<Double> incomingBytesAll = () -> getConnections().stream()
                .mapToDouble(cw -> cw.getIncomingOneMinRate().orElse(0D))
                .sum();
        registry.register("gateway-network.IncomingBytesSecAll", incomingBytesAll);

        // Sum(Sum(Server.OutgoingMsgPerSec))
        Gauge<Double> outgoingMsgsAll = () -> getKnownServers().stream()
                .map(serverId -> getServer(serverId, false).getOutgoingMeter())
                .mapToDouble(Meter::getOneMinuteRate)
                .sum();
        registry.register("gateway-network.OutgoingMsgsPerSecAll", outgoingMsgsAll);

        // This is how we will implement Sum(Sum(Server.IncomingPerSec))
        Gauge<Double> incomingMsgsAll = () -> getKnownServers().stream()
                .map(serverId -> getServer(serverId, false).getIncomingMeter())
                .mapToDouble(Meter::getOneMinuteRate)
                .sum();
        registry.register("gateway-network.IncomingMsgsPerSecAll", incomingMsgsAll);

        // Sum(Sum(Server.PendingMsgCount))
        // Iterates over all of the tracked (fully) server id's to collect the pending message count(s).
        Gauge<Integer> pendingAll = () -> getServerStatus().stream()
                .mapToInt(server -> getQueuePendingMsgCount(server.getServerId()))
                .sum();
        registry.register("gateway-network.PendingMsgCountAll", pendingAll);

        // Sum(Sum(Server.ActiveMsgCount))
        // Iterates over all of the tracked (fully) server id's to collect the active message count(s).
        Gauge<Integer> activeAll = () -> getServerStatus().stream()
                .mapToInt(server -> getQueueActiveMsgCount(server.getServerId()))
                .sum();
        registry.register("gateway-network.ActiveMsgCountAll", activeAll);
    }

    private int getQueuePendingMsgCount(ServerId serverId) {
        // Unlike the message gauges, this lookup creates a Server entry for any id reported only
        // by a connection.
        List<MessageQueue> queues = getServer(serverId).getAvailableQueues();
        return queues.stream()
                .mapToInt(queue -> queue.getStatus().getPendingTasks()).sum();
    }

    private int getQueueActiveMsgCount(ServerId serverId) {
        List<MessageQueue> queues = getServer(serverId).getAvailableQueues();
        return queues.stream()
                .mapToInt(queue -> queue.getStatus().getOutstandingTasks()).sum();
    }

    private void removeGauges() {
        registry.remove("gateway-network.OutgoingBytesSecAll");
        registry.remove("gateway-network.IncomingBytesSecAll");
        registry.remove("gateway-network.OutgoingMsgsPerSecAll");
        registry.remove("gateway-network.IncomingMsgsPerSecAll");
        registry.remove("gateway-network.PendingMsgCountAll");
        registry.remove("gateway-network.ActiveMsgCountAll");
        // Also drops every service metric under the "gateway-network.services" prefix.
        registry.removeMatching((name, metric) -> name.startsWith("gateway-network.services"));
    }

    public void proxyRoutesChanged() {
        // Pushes updated details to every remote whose connection is running.
        for (ConnectionWatcher cw : getConnections()) {
            // Only running connections are sent the updated details. Others are left unchanged.
            if (ConnectionEvent.ConnectStatus.Running == cw.getStatus()) {
                cw.updateDetailsOnRemote(false, false);
            }
        }
    }

    public void setProxyAllowIntercepts(boolean newValue) {
        this.enableProxyServiceIntercepts = newValue;
    }

    protected static class ServerStatusImpl implements ServerStatus, Serializable {
        ServerId serverId;
        ServerState state;
        RemoteSystemId connectionId;

        public ServerStatusImpl(ServerId serverId, ServerState state) {
            this(serverId, state, null);
        }

        public ServerStatusImpl(ServerId serverId, ServerState state, RemoteSystemId connectionId) {
            this.serverId = serverId;
            this.state = state;
            this.connectionId = connectionId;
        }

        @Override
        public ServerId getServerId() {
            return serverId;
        }

        @Override
        public ServerState getState() {
            return state;
        }

        @Override
        public RemoteSystemId getConnectionId() {
            return connectionId;
        }
    }

    public BroadcastEventDispatcher getBroadcastEventDispatcher() {
        return broadcastEventDispatcher;
    }

    private static int intGauge(SortedMap<String, Gauge> gauges, String name) {
        Gauge<?> g = gauges.get(name);
        // A missing gauge reads 0. A present gauge must hold an Integer, because the cast unboxes
        // it.
        return g != null ? (int) g.getValue() : 0;
    }

    private static double doubleGauge(SortedMap<String, Gauge> gauges, String name) {
        Gauge<?> g = gauges.get(name);
        // A present gauge must hold a Double for the cast to succeed.
        return g != null ? (double) g.getValue() : 0.0;
    }

    private static long counterCount(SortedMap<String, Counter> counters, String name) {
        Counter c = counters.get(name);
        return c != null ? c.getCount() : 0;
    }

    private static double meterOneMinuteRate(SortedMap<String, Meter> meters, String name) {
        Meter m = meters.get(name);
        return m != null ? m.getOneMinuteRate() : 0.0;
    }

    private static double round3(double value) {
        // Truncates toward zero to three places. For example 1.23456 becomes 1.234 and -1.2345
        // becomes -1.234.
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.DOWN).doubleValue();
    }

    public JsonObject getDiagnosticDump() {
        JsonObject json = new JsonObject();
        Collection<ConnectionWatcher> connections = getConnections();
        int runningConnections = 0;
        int faultedConnections = 0;
        int outgoingConnections = 0;
        int incomingConnections = 0;

        // Assumes the websocket factory is registered under this key. Its internal registry holds
        // the per-connection upload and download gauges.
        WebSocketFactory factory = (WebSocketFactory) ConnectionFactoryRegistry.get()
                .getFactory("com.ia.websocket.factory");
        MetricRegistry internalMetrics = factory.getInternalMetricRegistry();

        for (ConnectionWatcher cw : connections) {
            if (cw.isInboundConnection()) {
                incomingConnections++;
            } else {
                outgoingConnections++;
            }
            // Connections that are neither running nor faulted count toward direction only.
            if (ConnectionEvent.ConnectStatus.Running == cw.getState()) {
                runningConnections++;
            } else if (ConnectionEvent.ConnectStatus.Faulted == cw.getState()) {
                faultedConnections++;
            }
        }

        SortedMap<String, Gauge> gauges = registry.getGauges();
        SortedMap<String, Counter> counters = registry.getCounters();
        SortedMap<String, Meter> meters = registry.getMeters();

        JsonObject configJson = new JsonObject();
        configJson.addProperty("outgoingConnections", outgoingConnections);
        configJson.addProperty("incomingConnections", incomingConnections);

        json.add("config", configJson);

        //////////////////////////////////////////////
        // Top-level metrics
        //////////////////////////////////////////////
        JsonObject metricsJson = new JsonObject();
        // A new formatter is created per call, so this dump never shares one across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        metricsJson.addProperty("currentTime", sdf.format(new Date()));
        metricsJson.addProperty("runningConnections", runningConnections);
        metricsJson.addProperty("faultedConnections", faultedConnections);
        // Byte rates are truncated to whole numbers, while message rates keep three decimals.
        metricsJson.addProperty("outgoingBytesSecAll",
                (int) doubleGauge(gauges, "gateway-network.OutgoingBytesSecAll"));
        metricsJson.addProperty("incomingBytesSecAll",
                (int) doubleGauge(gauges, "gateway-network.IncomingBytesSecAll"));
        metricsJson.addProperty("outgoingMsgsPerSecAll",
                round3(doubleGauge(gauges, "gateway-network.OutgoingMsgsPerSecAll")));
        metricsJson.addProperty("incomingMsgsPerSecAll",
                round3(doubleGauge(gauges, "gateway-network.IncomingMsgsPerSecAll")));
        metricsJson.addProperty("PendingMsgCountAll",
                intGauge(gauges, "gateway-network.PendingMsgCountAll"));

        metricsJson.addProperty("ActiveMsgCountAll",
                intGauge(gauges, "gateway-network.ActiveMsgCountAll"));

        metricsJson.addProperty("httpClientPoolInUse",
                intGauge(gauges, "gateway-network.HttpClientPoolInUse"));
        metricsJson.addProperty("httpClientPoolMax",
                intGauge(gauges, "gateway-network.HttpClientPoolMax"));
        metricsJson.addProperty("httpClientPoolOverflow",
                intGauge(gauges, "gateway-network.HttpClientPoolOverflow"));

        metricsJson.addProperty("datachannel.Threads",
                intGauge(gauges, "gateway-network.datachannel.ThreadsCount"));
        metricsJson.addProperty("datachannel.ThreadsMax",
                intGauge(gauges, "gateway-network.datachannel.ThreadsMax"));
        metricsJson.addProperty("datachannel.QueueMaxSize",
                intGauge(gauges, "gateway-network.datachannel.QueueMaxSize"));
        metricsJson.addProperty("datachannel.QueuedItems",
                intGauge(gauges, "gateway-network.datachannel.QueuedItems"));
        metricsJson.addProperty("datachannel.QueueFullEventCount",
                counterCount(counters, "gateway-network.datachannel.QueueFullEventCount"));

        metricsJson.addProperty("broadcastRetryMsgCount",
                intGauge(gauges, BroadcastEventDispatcher.METRIC_RETRY_MSGS));

        metricsJson.addProperty("proxyMsgsPerSec",
                round3(meterOneMinuteRate(meters, "gateway-network.proxyMsgsPerSec")));

        json.add("general-metrics", metricsJson);

        //////////////////////////////////////////////
        // Metrics for each known remote gateway, returned as json with the remote server's name as the key
        //////////////////////////////////////////////
        SortedMap<String, Gauge> internalGaugeMap = internalMetrics.getGauges(
            (name, metric) -> name.startsWith("gateway-network")
        );
        for (ConnectionWatcher cw : connections) {
            ServerId serverId = cw.getRemoteServerAddress();

            // Connections whose remote address is not yet known get no entry in the dump.
            if (serverId == null) {
                continue;
            }

            // the metrics are looked up by the remote server's descriptive name
            String remoteGateway = serverId.toDescriptiveString();

            JsonObject connectionJson = new JsonObject();

            connectionJson.addProperty("connectionState", cw.getState().name());
            connectionJson.addProperty("faultCount", counterCount(counters, String.format(
                    "gateway-network.connections.%s.FaultCounter", remoteGateway)));

            Optional<Date> lastCommTime = cw.getLastCommTime();
            String lastCommStr = lastCommTime.map(theDate -> sdf.format(theDate)).orElse("N/A");
            connectionJson.addProperty("lastCommTime", lastCommStr);

            Optional<ConnectionWatcher.ErrorInfo> lastError = cw.getLastError();
            String errorMsgStr = lastError.map(theError -> theError.errMsg).orElse("N/A");
            String errorDateStr = lastError.map(theError -> sdf.format(theError.errDate)).orElse("N/A");
            connectionJson.addProperty("lastErrorMessage", errorMsgStr);
            connectionJson.addProperty("lastErrorTime", errorDateStr);

            String bytesMetric;
            String msgsMetric;

            // Inbound connections read only incoming rates. Only outgoing connections also report
            // thread gauges from the internal registry.
            if (cw.isInboundConnection()) {
                connectionJson.addProperty("direction", "incoming");
                bytesMetric = String.format("gateway-network.connections.%s.IncomingBytesPerSec", remoteGateway);
                msgsMetric = String.format("gateway-network.connections.%s.IncomingMsgsPerSec", remoteGateway);

            } else {
                connectionJson.addProperty("direction", "outgoing");
                bytesMetric = String.format("gateway-network.connections.%s.OutgoingBytesPerSec", remoteGateway);
                msgsMetric = String.format("gateway-network.connections.%s.OutgoingMsgsPerSec", remoteGateway);

                // This is an outgoing connection, so we can access the metrics from the internal registry
                processOutgoingConnectionMetrics(connectionJson, cw.getId().id, internalGaugeMap);
            }
            // Missing meters read as 0. Rates are cut to whole numbers.
            connectionJson.addProperty("bytesPerSec", (int) meterOneMinuteRate(meters, bytesMetric));
            connectionJson.addProperty("msgsPerSec", (int) meterOneMinuteRate(meters, msgsMetric));

            // we want to call the remote gateway by its full address (friendly name)
            json.add(cw.getRemoteServerAddress().toDescriptiveString(), connectionJson);
        }
        return json;
    }

    /**
     * Adds metrics that correspond to a specific outgoing connection.
     */
    @SuppressWarnings("rawtypes")
    void processOutgoingConnectionMetrics(
        JsonObject connectionJson, String connectionId,
        SortedMap<String, Gauge> internalGaugeMap
    ) {
        // pull out internal metrics data channel metrics for this connection here
        String sendThreadsMetric = String.format("gateway-network.pendingUploads.%s", connectionId);
        String sendThreadsMaxMetric = String.format("gateway-network.pendingUploadsMax.%s", connectionId);
        String downloadThreadsMetric = String.format("gateway-network.pendingDownloads.%s", connectionId);
        String downloadThreadsMaxMetric = String.format("gateway-network.pendingDownloadsMax.%s", connectionId);

        // pull out the internal registry numbers
        Long sendThreads = ((Double) internalGaugeMap.get(sendThreadsMetric).getValue()).longValue();
        Long sendThreadsMax = ((Double) internalGaugeMap.get(sendThreadsMaxMetric).getValue()).longValue();
        Long downloadThreads = ((Double) internalGaugeMap.get(downloadThreadsMetric).getValue()).longValue();
        Long downloadThreadsMax = ((Double) internalGaugeMap.get(downloadThreadsMaxMetric).getValue()).longValue();

        connectionJson.addProperty("sendThreads", sendThreads);
        connectionJson.addProperty("sendThreadsMax", sendThreadsMax);
        connectionJson.addProperty("receiveThreads", downloadThreads);
        connectionJson.addProperty("receiveThreadsMax", downloadThreadsMax);
    }
}
