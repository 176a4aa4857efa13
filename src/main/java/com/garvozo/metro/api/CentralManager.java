/*
 * Defines the central registry contract for a gateway's network. It reports its own server, tracks
 * known remote servers with their state and status, registers and removes connections and intents
 * by name, and attaches server listeners either globally or per server. It also holds the shared
 * string constants used as metric names, MDC keys and task labels; as interface fields they are
 * implicitly public static final.
 */
package com.garvozo.metro.api;

import com.garvozo.metro.common.Connection;
import com.garvozo.metro.impl.ConnectionWatcher;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface CentralManager {
    // Metrics

    String OUTGOING_MSGS_SEC_BASE = "GANConnection.Outgoing.MsgPerSec";
    /**
     * Format constants carry one %s for String.format; for example, formatting this one with a
     * connection name "east" gives "GANConnection.Outgoing.MsgPerSec.east".
     */
    String OUTGOING_MSGS_SEC_FORMAT = "GANConnection.Outgoing.MsgPerSec.%s";
    String INCOMING_MSGS_SEC_BASE = "GANConnection.Incoming.MsgPerSec";
    String INCOMING_MSGS_SEC_FORMAT = "GANConnection.Incoming.MsgPerSec.%s";

    /**
     * Matches the leading segment shared by most metric names below, though those constants spell
     * it out rather than building on this one.
     */
    String METRO_METRIC_PREFIX = "gateway-network";
    String METRIC_OUTGOING_BYTES_SEC_BASE = "metro.metric.outgoing.bytesPerSec";
    /**
     * Built by concatenation, so the value is "metro.metric.outgoing.bytesPerSec.%s" and still
     * needs one String.format argument.
     */
    String METRIC_OUTGOING_BYTES_SEC_FORMAT = METRIC_OUTGOING_BYTES_SEC_BASE +".%s";
    String METRIC_INCOMING_BYTES_SEC_BASE = "metro.metric.incoming.bytesPerSec";
    String METRIC_INCOMING_BYTES_SEC_FORMAT = METRIC_INCOMING_BYTES_SEC_BASE +".%s";
    String METRIC_PENDINGMESSAGESEXPIRED = "gateway-network.pendingMessagesExpired";
    String METRIC_PENDINGACKSEXPIRED = "gateway-network.pendingAcksExpired";
    String METRIC_FAULT = "gateway-network.faults.%s";
    String METRIC_PENDING_UPLOAD = "gateway-network.pendingUploads.%s";
    String METRIC_PENDING_UPLOADS_MAX = "gateway-network.pendingUploadsMax.%s";
    String METRIC_PENDING_DOWNLOADS = "gateway-network.pendingDownloads.%s";
    String METRIC_PENDING_DOWNLOADS_MAX = "gateway-network.pendingDownloadsMax.%s";
    String METRIC_WAITING_PROCESSING = "gateway-network.waitingProcessing.%s";
    String METRIC_WAITING_PROCESSING_MAX = "gateway-network.waitingProcessingMax.%s";
    String SERVICE_INVOCATION_BASE = "gateway-network.services";
    String SERVICE_INVOCATION_FORMAT = "gateway-network.services.incomingServiceCalls.%s";
    String METRIC_OUTGOING_BYTES_SEC_ALL = "gateway-network.OutgoingBytesSecAll";
    String METRIC_INCOMING_BYTES_SEC_ALL = "gateway-network.IncomingBytesSecAll";
    String METRIC_OUTGOING_MSGS_SEC_ALL = "gateway-network.OutgoingMsgsPerSecAll";
    String METRIC_INCOMING_MSGS_SEC_ALL = "gateway-network.IncomingMsgsPerSecAll";
    String METRIC_PENDING_ALL = "gateway-network.PendingMsgCountAll";
    String METRIC_ACTIVE_ALL = "gateway-network.ActiveMsgCountAll";
    String METRIC_PROXY_MSGS_SEC = "gateway-network.proxyMsgsPerSec";

    // Metro
    String METRIC_NON_PROTOBUF_SERIALIZED_MSG = "gateway-network.nonProtobufSerializedMsgs";

    //MDC
    String MDC_REMOTE_CONNECTION_ID = "gan-remote-connection-id";
    String MDC_REMOTE_GATEWAY_NAME = "gan-remote-gateway-name";

    // Task constants
    String PROXY_RPC_TASK = "Forward Request";
    String PROXY_RPC_TASK_DESCR = "Forwards a request through a proxy Gateway";
    /**
     * The per-connection names below append a suffix to this pattern. For example, FAULT_COUNTER
     * is "gateway-network.connections.%s.FaultCounter", and formatting it with "east" yields
     * "gateway-network.connections.east.FaultCounter".
     */
    String REGISTRY_PATH = "gateway-network.connections.%s";
    String OUTGOING_BYTES_PER_SECOND = REGISTRY_PATH + ".OutgoingBytesPerSec";
    String INCOMING_BYTES_PER_SECOND = REGISTRY_PATH + ".IncomingBytesPerSec";
    String FAULT_COUNTER = REGISTRY_PATH + ".FaultCounter";
    String OUTGOING_MESSAGES_PER_SECOND = REGISTRY_PATH + ".OutgoingMsgsPerSec";
    String INCOMING_MESSAGES_PER_SECOND = REGISTRY_PATH + ".IncomingMsgsPerSec";

    //DataChannel
    String DATACHANNEL_THREADS_COUNT = "gateway-network.datachannel.ThreadsCount";
    String DATACHANNEL_THREADS_MAX = "gateway-network.datachannel.ThreadsMax";
    String DATACHANNEL_QUEUE_FULL_EVENT_COUNT = "gateway-network.datachannel.QueueFullEventCount";
    String DATACHANNEL_QUEUED_ITEMS = "gateway-network.datachannel.QueuedItems";
    String DATACHANNEL_QUEUE_MAX_SIZE = "gateway-network.datachannel.QueueMaxSize";

    //HttpClient
    String HTTP_CLIENT_IN_USE = "gateway-network.HttpClientPoolInUse";
    String HTTP_CLIENT_OVERFLOW = "gateway-network.HttpClientPoolOverflow";
    String HTTP_CLIENT_MAX = "gateway-network.HttpClientPoolMax";

    //Server status variable
    String SERVER_PLATFORM_VERSION = "platformVersion";

    ServerId getServerAddress();

    ServerId.ActivityLevel getRedundancyActivityLevel();

    ServiceManager getServiceManager();

    ServerState getServerState(ServerId serverId);

    List<ServerStatus> getServerStatus();

    List<ServerId> getKnownServers();

    ServerInterface getServer(ServerId serverId);

    /**
     * Unlike getServer, the annotation allows a null return, so callers must check the result.
     */
    @Nullable ServerInterface getServerIfKnown(ServerId serverId);

    void registerConnection(Connection connection);

    /**
     * Takes the remote system id rather than the Connection passed to registerConnection, plus a
     * relay flag and a reason string.
     */
    void unregisterConnection(RemoteSystemId connectionid, boolean relay, String reason);

    void registerIntent(Intent intent);

    /**
     * Looks up by the same name used to register the intent; an absent intent comes back as an
     * empty Optional.
     */
    Optional<Intent> retrieveIntent(String name);

    void unregisterIntent(String name);

    // Server Event Listeners

    void addServerListener(ServerListener serverListener);

    /**
     * Overload scoped to one server. The one-argument form takes no ServerId, and each add has a
     * matching remove with the same arguments.
     */
    void addServerListener(ServerId serverId, ServerListener serverListener);

    void removeServerListener(ServerListener serverListener);

    void removeServerListener(ServerId serverId, ServerListener serverListener);

    ServerId getServerNameForConnection(RemoteSystemId remoteSystemId);

    ConnectionWatcher getConnectionForServer(ServerId serverId);
}
