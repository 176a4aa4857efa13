package com.garvozo.metro.impl.protocol.websocket;

import static com.garvozo.metro.common.ConnectionEvent.ConnectStatus.Connecting;
import static com.garvozo.metro.common.ConnectionEvent.ConnectStatus.Faulted;
import static com.garvozo.metro.common.ConnectionEvent.ConnectStatus.InitFail;
import static com.garvozo.metro.common.ConnectionEvent.ConnectStatus.Initialized;
import static com.garvozo.metro.common.ConnectionEvent.ConnectStatus.Running;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.metro.SystemProps;
import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.ApplicationException;
import com.garvozo.metro.api.ex.LocalException;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionEvent.ConnectStatus;
import com.garvozo.metro.common.ConnectionFactory;
import com.garvozo.metro.common.ConnectionStateListener;
import com.garvozo.metro.common.TransportMessage;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.MetroExecutors;
import com.garvozo.metro.impl.protocol.HttpChannelMeta;
import com.garvozo.metro.impl.protocol.ProtocolHandler;
import com.garvozo.metro.impl.protocol.ProtocolHeader;
import com.garvozo.metro.impl.protocol.ProtocolLogger;
import com.garvozo.metro.impl.protocol.handler.AccessDeniedHandler;
import com.garvozo.metro.impl.protocol.handler.AckErrorHandler;
import com.garvozo.metro.impl.protocol.handler.AckHandler;
import com.garvozo.metro.impl.protocol.handler.DownloadHandler;
import com.garvozo.metro.impl.protocol.handler.ShutdownHandler;
import com.garvozo.metro.impl.protocol.websocket.handler.LegacyPingHandler;
import com.garvozo.metro.impl.protocol.websocket.handler.PingHandler;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.impl.protoserializers.ServerMessageHeaderSerializer;
import com.garvozo.metro.utils.IOUtils;
import com.garvozo.metro.utils.MeterTrackedInputStream;

import jakarta.servlet.ServletContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.exceptions.UpgradeException;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.slf4j.MDC;

public class WebSocketConnection implements Connection {

    public static final String CONNECTION_EVENT_ID = "metroConnectionEvent";
    public static final String CONNECTION_TYPE = "WebSocketConnection";
    public static final String HTTP = "http";
    public static final String WS = "ws";
    public static final String UUID_REQ_PARAM = "?uuid=%s";

    // Matches IPv4 addresses like 192.168.1.1, 10.0.0.1, 172.16.0.1, etc.
    // First octet cannot be zero, 0.x.x.x is an invalid address
    static final Pattern IPV4_PATTERN = Pattern.compile("(([1-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){1}(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){2}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])");

    ///////// instance variables ////////////////////////////////////////////
    //a threadsafe, synchronized arraylist for the incoming/outgoing listeners
    protected List<ConnectionStateListener> stateListeners = Collections.synchronizedList(new ArrayList<>());

    //receives the incoming messages for this connection
    protected ConnectionWatcher receiver;

    //the connection status, guarded by statusLock
    private ConnectStatus status = ConnectStatus.Unknown;
    private final Object statusLock = new Object();

    protected boolean accessDenied = false;
    // used to provide the most recent connection or inbound error message to receiver objects
    protected volatile String lastConnectError = null;

    //number of failed pings since last success
    protected AtomicInteger missedPings = new AtomicInteger(0);
    protected WebSocketFactory factory;
    protected ProtocolLogger logger;

    //thread-safe member for the session id
    private boolean sessionIdChanged = false;
    private int sessionId = 100;
    private final Object sessionIdLock = new Object();

    // Save the expected message header sizes to avoid constantly recalculating them
    protected long cachedHeaderLength = -1;
    protected long cachedPingPongHeaderLength = -1;

    //transport layer meters
    //record the bytes in compressed format transmitted via the transport layer
    protected Meter outgoingMeter;
    protected Meter incomingMeter;
    protected Counter faultCounter;
    protected Gauge<Double> pendingUploadsGauge;
    protected Gauge<Double> pendingUploadsMaxGauge;
    protected Gauge<Double> pendingDownloadsGauge;
    protected Gauge<Double> pendingDownloadsMaxGauge;
    protected Gauge<Double> waitingProcessingGauge;
    protected Gauge<Double> waitingProcessingMaxGauge;

    private RequestConfig requestConfig;

    protected Properties connectionProperties;

    protected URL remoteHttpUrl;

    //full address (URL + datachannel URI) of a remote server
    protected String remoteMessagingAddr;

    //indicates whether this instance is an initiator (client) or server
    protected boolean isIncoming;

    //a flag indicating if a direct data channel (http post) should be created
    protected boolean dataChannelEnabled;

    //a unique identifier for the remote server (friendly name and UUID)
    protected RemoteSystemId connectionId;

    //logger name
    protected String loggerName;

    //UUID of the local system
    protected String localUuid;

    //full URL address for the local system
    protected String localUrl;

    //'real' UUID of the Sender for this connection
    protected String outgoingRemoteUuid;

    //web socket address for the remote system
    private String remoteWebSocketAddr;

    //timeout for Jetty (web socket traffic)
    private int webSocketTimeoutMillis = 10000;

    //flag for using SSL
    protected boolean useSsl = false;

    private boolean isRedundantConnection = false;

    //the serialization type to be used for this connection
    private String serializer = "protobuf";

    //indicates whether this system allows Java serialization
    private boolean allowJavaSerialization = false;

    //flag indicating whether or not the heartbeat mechanism uses Jetty ping/pong
    private boolean jettyPingPong = false;

    //the maximum number of concurrent data channel (direct HTTP post) threads
    protected int outgoingSendThreadLimit = 5;

    //the maximum number of concurrent data channel (HTTP get) threads
    protected int outgoingDownloadThreadLimit = 5;

    //the number of Runnable tasks that the receiver queue can hold before pausing new requests
    protected int incomingQueueResumeCapacity = 50;

    //the number of milliseconds to wait between pings
    protected int pingRateMillis = 1000;

    //the number of milliseconds to wait for a ping response
    protected int pingTimeoutMillis = 300;

    //the maximum allowable number of missed pings before indicating a link failure
    protected int pingMaxMissed = 30;

    //sets the timeout in milliseconds until a connection is established
    protected int httpConnectTimeoutMillis = 10000;

    //sets the socket timeout (SO_TIMEOUT) in milliseconds,
    //which is the timeout for waiting for data or, put differently,
    //a maximum period inactivity between two consecutive data packets).
    protected int httpReadTimeoutMillis = 60000;

    /**
     * Controls how long to wait for the message to be handed off on the receiving side.
     */
    protected long handoffTimeoutSeconds = 3600;

    /**
     * The delay (in seconds) a gateway should wait *after* binding the web socket client before sending messages.
     */
    protected int connectDelaySecs = 0;

    //if isSsl, this variable will contain the remote SSL certificates
    protected List<X509Certificate> remoteCertificates;

    protected String cachedRemoteIpAddress = null;
    protected String cachedRemoteHostname = null;

    //the data channel thread pools and the redundancy ping executor
    protected ThreadPoolExecutor dataChannelSendExecutor;
    protected ThreadPoolExecutor dataChannelDownloadExecutor;
    private ScheduledExecutorService redundantPingExecutor;

    //the queue for outgoing messages
    protected BlockingQueue<Runnable> sendQueue;

    //the queue for incoming messages to be downloaded
    protected BlockingQueue<Runnable> downloadQueue;

    protected int queueMaxCapacity = 100;
    protected Semaphore incomingQueueSemaphore;
    protected Semaphore outgoingSendSemaphore;
    protected Semaphore outgoingDownloadSemaphore;
    protected int messageTimeoutMillis = 60000;

    //needed to get access to Jetty ServletContext
    protected ServletContext servletContext;

    //Jetty session for web socket client
    private volatile Session session;

    //the sender endpoint for web socket communication
    private MetroWebSocket outgoingWebSocket;

    //this will be non-null when an incoming web socket has been registered for this connection
    private MetroWebSocket incomingWebSocket;

    private final ClientUpgradeRequest request = new ClientUpgradeRequest();

    //maintain a ScheduledFuture, which is used as the ping timer task
    private ScheduledFuture<?> pingThreadFuture;

    protected final Map<Integer, ProtocolHandler> messageHandlers = Collections.synchronizedMap(new HashMap<>());

    //object reference for the ping handler (it is not in messageHandlers)
    protected PingHandler pingHandler;

    /**
     * This constructor supplies all the required inputs for Metro.
     *
     * @param factory           the reference to the Metro factory object
     * @param connectProperties the Properties object containing user-configurable
     *                          values for Metro
     * @param connectionId      the remote system identifier object
     */
    public WebSocketConnection(WebSocketFactory factory, Properties connectProperties, RemoteSystemId connectionId,
                               ServletContext servletContext) {
        this.factory = factory;
        this.loggerName = "metro.Transports.Websocket.WebSocketConnection";
        this.connectionId = connectionId;
        this.servletContext = servletContext;
        this.isIncoming = Boolean.parseBoolean(connectProperties.getProperty("isReceiver", "false"));
        this.logger = new ProtocolLogger(loggerName, factory.getLocalSystemId(), connectionId, isIncoming);
        initProperties(connectProperties);
        registerProtocolHandlers();
        outgoingMeter = factory.registerOutgoingMeter(this.connectionId.getSystemName());
        incomingMeter = factory.registerIncomingMeter(this.connectionId.getSystemName());
        faultCounter = factory.getFaultCounter(this.connectionId);
        // Initialized is only considered if we haven't already failed.
        if (getStatus() != InitFail) {
            setStatus(Initialized, null);
            // Executors are started only after initProperties, because the pool sizes, queue sizes
            // and semaphore permit counts all come from the parsed properties.
            startExecutors();
        }
    }

    @Override
    public String getConnectionType() {
        return CONNECTION_TYPE;
    }

    public String getDataChannelURI() {
        return "/ws-datachannel-servlet";
    }

    public void initProperties(Properties connectProperties) {
        this.connectionProperties = connectProperties;
        this.setLocalUUID(connectProperties.getProperty("localUUID", ""));
        this.dataChannelEnabled = Boolean.parseBoolean(connectProperties.getProperty(
            "remote.datachannel.enabled",
            "true"));
        connectDelaySecs = Integer.parseInt(connectProperties.getProperty("connect.delay.seconds", "0"));
        pingRateMillis = Integer.parseInt(connectProperties.getProperty("ping.rate.millis", "1000"));
        pingTimeoutMillis =
            Integer.parseInt(connectProperties.getProperty("ping.timeout.millis", "300"));
        pingMaxMissed = Integer.parseInt(connectProperties.getProperty("ping.max.missed", "30"));
        // The default here is 30000 ms, which replaces the field's initializer of 10000. The same
        // applies to "websocket.timeout.millis" below.
        httpConnectTimeoutMillis =
            Integer.parseInt(connectProperties.getProperty("http.connect.timeout.millis", "30000"));
        httpReadTimeoutMillis =
            Integer.parseInt(connectProperties.getProperty("http.read.timeout.millis", "60000"));
        outgoingSendThreadLimit = Integer.parseInt(connectProperties.getProperty("send.thread.max",
            "5"));
        queueMaxCapacity =
            Integer.parseInt(connectProperties.getProperty("queue.receive.max.capacity", "100"));
        outgoingDownloadThreadLimit =
            Integer.parseInt(connectProperties.getProperty("queue.receive.threadpool.maxsize", "5"));

        //check/limit queue resume and default capacity if necessary
        incomingQueueResumeCapacity = queueMaxCapacity / 2;
        // A receive capacity of 0 or 1 halves to 0, and the receive capacity is then raised to 1.
        // This keeps the incoming semaphore from being created with zero permits, which would make
        // every receive time out.
        if (incomingQueueResumeCapacity < 1) {
            queueMaxCapacity = 1;
        }

        useSsl = Boolean.parseBoolean(connectProperties.getProperty("webserver.use.ssl", "false"));
        isRedundantConnection = Boolean.parseBoolean(connectProperties.getProperty("isRedundantConnection", "false"));
        serializer = connectProperties.getProperty("serializer", "protobuf");

        String remoteUrlStr = connectProperties.getProperty("remote.url");
        if (remoteUrlStr != null) {
            try {
                remoteHttpUrl = new URL(remoteUrlStr);
                remoteMessagingAddr = remoteUrlStr + getDataChannelURI();
            } catch (MalformedURLException e) {
                String errMsg = String.format("Could not construct property %s from value '%s'",
                    "remote.url",
                    remoteUrlStr);
                getLogger().fatal("initProperties", errMsg, e);
                setStatus(InitFail, errMsg);
                // Listeners added later do not see this event, because the constructor is still
                // running and no listener can have been registered yet.
                notifyConnectionEvent(new ConnectionEvent(this, getStatus(), errMsg));
            }
        }
        localUrl = factory.getLocalURL(useSsl).toString();
        webSocketTimeoutMillis =
            Integer.parseInt(connectProperties.getProperty("websocket.timeout.millis", "30000"));

        // only grab a value if it's actually been set
        Long handOff = SystemProps.WEBSOCKET_HANDOFF_TIMEOUT.getValueOrNull();
        // The hand-off timeout changes only when the system property is set; otherwise the 3600
        // second field default stays.
        if (handOff != null) {
            this.handoffTimeoutSeconds = handOff;
            logger.debug("initProperties", String.format("Property '%s' has been set to %d seconds",
                "ws.handoff.timeout",
                handoffTimeoutSeconds));
        }

        allowJavaSerialization =
            Boolean.parseBoolean(connectProperties.getProperty("allowJavaSerialization", "false"));

        String remoteURLStr = connectProperties.getProperty("remote.url");
        if (remoteURLStr != null) {
            remoteWebSocketAddr = remoteURLStr.replace(HTTP, WS);
        }

        //set the configurable timeouts for calls to HttpClient
        requestConfig = RequestConfig.custom()
                                     //set the timeout in milliseconds until a connection is established.
                                     .setConnectTimeout(httpConnectTimeoutMillis)
                                     /*
                                      * Sets the socket timeout (SO_TIMEOUT) in milliseconds, which is the
                                      * timeout for waiting for data or, put differently, a maximum period
                                      * inactivity between two consecutive data packets).
                                      */
                                     .setSocketTimeout(httpReadTimeoutMillis)
                                     .build();
    }

    public ProtocolLogger getLogger() {
        return logger;
    }

    @Override
    public Optional<String> getRemoteNetworkAddress() {
        if (remoteHttpUrl == null) {
            return Optional.empty();
        } else {
            return Optional.of(remoteHttpUrl.toString());
        }
    }

    /**
     * Save the specified message as a PendingMessage awaiting HTTP GET download by the remote machine.
     * Messages so stored will be retrieved by the remote machine as it receives notice of a 'waiting' message.
     *
     * @param header        the header for the message
     * @param msg           the message
     * @param future  the future to complete after the message has been downloaded
     * @param informRemote should the remote machine be told about the waiting message
     */
    public void storeForDownload(ProtocolHeader header, TransportMessage msg,
                                 CompletableFuture<Void> future, boolean informRemote) {
        if (logger.isTraceEnabled()) {
            logger.trace("storeForDownload",
                String.format("Message[%d] Storing header: [%s]",
                    header.getMessageId(),
                    ProtocolLogger.printHeader(header)));
        }
        PendingMessage pending = new PendingMessage(header,
            msg,
            getOutgoingMeter(),
            future);
        factory.postPendingMessage(getId().getSystemName(), header.getMessageId(), pending);

        if (informRemote) {
            notifyMessageWaiting(pending, future);
        }
    }

    /**
     * Formats and sends a WAITING message notifying the remote system that a message is available for GET.
     *
     * @param pending the PendingMessage object in question
     * @param future  the future to complete exceptionally if the notification fails
     */
    private void notifyMessageWaiting(PendingMessage pending, CompletableFuture<Void> future) {
        if (future == null) {
            logger.error("notifyMessageWaiting",
                "The passed future is null! The websocket message cannot be sent");
            return;
        }

        if (!webSocketOpen()) {
            future.completeExceptionally(new Exception("no control channel established"));
            return;
        }

        ProtocolHeader pendingHeader = pending.getHeader();
        short pendingMessageId = pendingHeader.getMessageId();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Bit 0 marks the message as waiting for download and bit 1 marks it as protobuf: 1 means
        // Java-serialized, 3 means protobuf. The receiver tests bit 1 with
        // ProtocolHeader.isBitSet(flags, 1).
        byte flags = 1;
        if (pending.getMessage().isProtobufMsg()) {
            flags = 3;
        }

        //create header message
        ProtocolHeader downloadHeader = new ProtocolHeader().setMessageId(pendingMessageId)
                                                            .setOpCode(3)
                                                            .setSubCode(0)
                                                            .setFlags(flags)
                                                            .setSenderId(pendingHeader.getSenderId())
                                                            .setTargetAddress(pendingHeader.getTargetAddress())
                                                            .setSenderURL(getLocalURL());

        // The remote-gateway MDC key is removed while the header is encoded and the write is
        // dispatched, then restored in finally. This keeps the caller's logging context intact
        // even when encoding throws.
        String mdc = MDC.get("gan-remote-gateway-name");
        MDC.remove("gan-remote-gateway-name");

        try {
            ProtocolHeader.encode(downloadHeader, outputStream);

            byte[] bufferBytes = outputStream.toByteArray();
            ByteBuffer buffer = ByteBuffer.wrap(bufferBytes);

            pending.markMeter(bufferBytes.length);

            // The pending message is already posted in the factory. On a failed write it is popped
            // again so the remote cannot download a message whose sender has been told it failed.
            session.sendBinary(buffer, new Callback() {
                @Override
                public void fail(Throwable x) {
                    logger.error("notifyMessageWaiting.writeFailed",
                        String.format("Write to session web socket failed, received header:[%s] header to send:[%s]",
                            ProtocolLogger.printHeader(pendingHeader),
                            ProtocolLogger.printHeader(downloadHeader)));
                    factory.popPendingMessage(getId().getSystemName(), pendingMessageId);
                    future.completeExceptionally(x);
                }

                @Override
                public void succeed() {
                    logger.trace("notifyMessageWaiting.writeSuccess",
                        String.format("Message[%d] Dispatch to session web socket was successful",
                            pendingHeader.getMessageId()));
                    // The ack future is registered only after the WAITING notice was written. The
                    // remote's ack for the download then completes the caller's future.
                    factory.addPendingAck(pendingMessageId, future,
                        downloadHeader.getOpCode());
                }
            });
        } catch (Exception e) {
            factory.popPendingMessage(getId().getSystemName(), pendingMessageId);
            future.completeExceptionally(e);
        } finally {
            if (mdc != null) {
                MDC.put("gan-remote-gateway-name", mdc);
            }
        }
    }

    /**
     * Synchronously send an ack.
     * This should only be called when the callback will not also return information
     * (i.e. for an ack from a downloader method like {@link RunDownload#run()})
     *
     * @param messageId    the message id
     * @param destServerId the remote address of the machine to receive the ack, which may be null
     */
    public void sendAck(short messageId, String destServerId, boolean sendLocalUuid) {
        ProtocolHeader ackHeader = createAckHeader(messageId, sendLocalUuid);
        CompletableFuture<Void> wsResult = sendControlMsg(ackHeader, false);
        try {
            wsResult.get(httpReadTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            maybeLogError("sendAck",
                String.format("ACK web socket message cannot be sent to remote server %s, ack header=[%s]",
                    destServerId,
                    ProtocolLogger.printHeader(ackHeader)), e);
        }
    }

    /**
     * Sends an error ack without waiting for the result.
     *
     * @param messageId the message id for the ACK
     * @param e         the exception
     */
    public void sendErrorAck(Exception e, short messageId) {
        ProtocolHeader errHeader = createErrorHeader(e, messageId);
        sendControlMsg(errHeader, false);
    }

    /**
     * Notifies the remote system that the current machine is in an access denied state and will thus not allow
     * any incoming messages.
     *
     * @param messageId the message id for the ACK
     */
    public void sendAccessDeniedAck(short messageId) {
        ProtocolHeader header = createAccessDeniedHeader(messageId);
        logger.trace("sendAccessDeniedAck", "Sending ACCESS DENIED control message across web socket");
        sendControlMsg(header, false);
    }

    public void sendShutdownMsg(boolean remoteRestart) {
        ProtocolHeader header = createShutdownHeader(remoteRestart);
        logger.debug("sendShutdownMsg", "Sending SHUTDOWN control message across web socket");
        sendControlMsg(header, false);
    }

    public synchronized Session getSession() {
        return session;
    }

    public synchronized void setSession(Session newSession) {
        // clearing an existing session means the web socket was lost
        if (session != null && newSession == null) {
            String msg = String.format("[%d] Web socket session lost for %s", getSessionId(), getId());
            setStatus(Faulted, msg);
            session = null;

            notifyConnectionEvent(new ConnectionEvent(this, getStatus(), msg));
        } else {
            session = newSession;
        }
    }

    //returns true if the session is properly set and its state indicates that it is open
    public boolean webSocketOpen() {
        return session != null && session.isOpen();
    }

    /**
     * This clears both the outgoing and the incoming web socket references. The next ping task
     * then sees no open session and, on the sending side, reconnects.
     */
    private void closeWebSocket(String reason) {
        if (session != null) {
            session.close(StatusCode.SHUTDOWN, reason, Callback.NOOP);
        }
        // The field is cleared even when there was no session, so a later webSocketOpen() is
        // always false until establishSession or setSession stores a new one.
        session = null;
        outgoingWebSocket = null;

        if (incomingWebSocket != null) {
            incomingWebSocket.markClosed(reason, getSessionId());
        }
        incomingWebSocket = null;
    }

    public boolean getAccessDenied() {
        return accessDenied;
    }

    /**
     * A reply has been received from a call to sendPing().
     */
    public void reportReply() {
        stateListeners.forEach(ConnectionStateListener::receivedPing);
    }

    /**
     * A ping message has been received from the remote system for which this connection
     * is the receiver.
     */
    public void reportPingIncoming() {
        ConnectStatus currentStatus = getStatus();

        // A faulted connection does not return to Running on an incoming ping. Only pingSuccess
        // moves a faulted connection back to Running.
        if (Faulted == currentStatus) {
            logger.warn("reportPingIncoming", "Connection is not running, ping message is being ignored.");
            return;
        }

        if (Running != currentStatus) {
            String msg = String.format("Web socket session established for %s", getId());
            setStatus(Running, msg);
            notifyConnectionEvent(new ConnectionEvent(this, getStatus(), msg));

            // the incoming side starts its own ping executor once the connection is running
            if (isIncoming) {
                // The receiving side starts its own ping task the first time the connection
                // becomes Running. The sending side started its task in setReceiver instead.
                maybeStartPingExecutor();
            }
        }

        stateListeners.forEach(ConnectionStateListener::receivedPing);
    }

    public void reportPing(final long pingMillis, short headerMessageId) {
        stateListeners.forEach(l -> l.receivedPing(pingMillis));

        if (logger.isTraceEnabled()) {
            logger.trace("reportPing",
                String.format("Message[%d] Ping response: OK. Ping time: %d ms, session id=%d",
                    headerMessageId,
                    pingMillis,
                    getSessionId()));
        }
    }

    public void updateRemoteSystemName(String updatedSystemName) {
        //update the system name maintained by this connection
        this.connectionId.setSystemName(updatedSystemName);
        //update the connection ID for the logger instance
        this.logger.setRemoteName(updatedSystemName);
    }

    @Override
    public Optional<ConnectionFactory> getFactory() {
        return Optional.of(factory);
    }

    @Override
    public ConnectStatus getStatus() {
        synchronized (statusLock) {
            return status;
        }
    }

    /**
     * Used to get the connection properties for this Metro connection
     */
    @Override
    public Optional<Properties> getConnectionProperties() {
        return Optional.of(connectionProperties);
    }

    /**
     * Sets the connection's status.
     *
     * @param newStatus the new ConnectStatus value
     * @param reason    optional detail for the change
     */
    public void setStatus(ConnectStatus newStatus, String reason) {
        synchronized (statusLock) {
            // Logging and the fault counter happen only on a real transition, so repeated Faulted
            // reports count once. The assignment below still runs for equal values.
            if (!status.equals(newStatus)) {
                String msg = String.format("[%d] %s connection status has been updated from %s to %s",
                    getSessionId(),
                    getId().getSystemName(),
                    status,
                    newStatus);
                if (reason != null) {
                    msg += ": " + reason;
                }
                getLogger().infoEvent(msg);
                if (Faulted == newStatus) {
                    faultCounter.inc();
                }
            }
            status = newStatus;
        }
    }

    public void setSessionId(int newSessionId) {
        synchronized (sessionIdLock) {
            sessionIdChanged = true;
            sessionId = newSessionId;
        }
    }

    public int getSessionId() {
        synchronized (sessionIdLock) {
            return sessionId;
        }
    }

    protected boolean sessionIdChanged() {
        return sessionIdChanged;
    }

    protected void resetChangedSessionIdFlag() {
        synchronized (sessionIdLock) {
            sessionIdChanged = false;
        }
    }

    @Override
    public RemoteSystemId getId() {
        return connectionId;
    }

    public String getLocalUUID() {
        return localUuid;
    }

    public void setLocalUUID(String uuid) {
        this.localUuid = uuid;
    }

    @Override
    public void addConnectionStateListener(ConnectionStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeConnectionStateListener(ConnectionStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Returns the last connect error received, or an empty optional if one has not been detected.
     *
     * @return Returns the last connect error received, or an empty optional if one has not been detected.
     */
    public synchronized Optional<String> getLastConnectError() {
        return Optional.ofNullable(lastConnectError);
    }


    /**
     * Posts the supplied non-null connection event to interested listeners.
     *
     * @param event The connection event.
     */
    public void notifyConnectionEvent(ConnectionEvent event) {
        stateListeners.forEach(l -> l.connectionChanged(event));
    }

    private synchronized void setLastConnectError(String message) {
        lastConnectError = message;
    }

    /**
     * Receiver objects generally need to be notified of important connection activity.
     * This method allows receivers to delegate a portion of the connection duties.
     *
     * @param receiver the watching receiver
     */
    public void setReceiver(ConnectionWatcher receiver) {
        this.receiver = receiver;

        //for an outgoing connection, set the status to "connecting"
        //and start the heartbeat thread, which establishes the session
        if (this.receiver != null && !isIncoming) {
            setStatus(Connecting, null);
            notifyConnectionEvent(new ConnectionEvent(this,
                getStatus(),
                "Attempting to connect to remote machine"));

            maybeStartPingExecutor();
        }
    }

    public void maybeStartPingExecutor() {
        // A rate of 0 or less disables the ping task entirely. The sending side then never
        // connects, because connecting happens inside the ping task.
        if (pingRateMillis > 0) {
            // Redundant connections get a private single-thread scheduler, which stopExecutors
            // shuts down. Other connections share the factory's ping executor, and their task is
            // cancelled through pingThreadFuture in shutdown.
            if (isRedundantConnection) {
                redundantPingExecutor = Executors.newSingleThreadScheduledExecutor(TPC.newThreadFactory("redundancy-ping-executor",
                    "Gateway Network"));
                redundantPingExecutor.scheduleWithFixedDelay(new PingWebSocket(),
                    0,
                    pingRateMillis,
                    TimeUnit.MILLISECONDS);
            } else {
                pingThreadFuture = factory.startPingExecutor(new PingWebSocket(), pingRateMillis);
            }
        }
    }

    /**
     * Sends a SHUTDOWN message, shuts down the executors, and closes the web socket connection.
     * Fires a {@link ConnectStatus#Shutdown} event.
     *
     * @param remoteRestart indicates whether to restart the remote Metro bridge
     * @param reason        optional detail for the change
     */
    @Override
    public void shutdown(boolean remoteRestart, String reason) {
        // An incoming connection only sends SHUTDOWN when a remote restart is requested.
        if (remoteRestart || !isIncoming()) {
            sendShutdownMsg(remoteRestart);
        }

        getLogger().info("shutdown",
            String.format("[%d] Shutting down connection '%s' to %s: %s",
                getSessionId(),
                factory.getLocalSystemId(),
                remoteHttpUrl,
                reason));

        // Queued but unstarted sends and downloads are dropped before the pools are shut down.
        // Their futures are not completed here.
        if (sendQueue != null) {
            sendQueue.clear();
        }
        if (downloadQueue != null) {
            downloadQueue.clear();
        }
        stopExecutors();
        if (pingThreadFuture != null) {
            pingThreadFuture.cancel(true);
        }
        setStatus(ConnectStatus.Shutdown, reason);
        notifyConnectionEvent(new ConnectionEvent(this, ConnectStatus.Shutdown, reason));

        // The socket is closed last so the SHUTDOWN message above has been dispatched and
        // listeners have seen Shutdown before the session goes away.
        closeWebSocket(reason);
    }

    /**
     * Registers the protocol handlers, keyed by opcode, and creates the ping handler.
     */
    protected void registerProtocolHandlers() {
        DownloadHandler downloadHandler = new DownloadHandler();
        // Handlers are keyed by the opcode each one reports. A later handler with the same opcode
        // would replace an earlier one in this map.
        messageHandlers.put(downloadHandler.getOpCode(), downloadHandler);

        AckHandler ackHandler = new AckHandler(factory.getLocalSystemId(), this.connectionId, this.isIncoming);
        messageHandlers.put(ackHandler.getOpCode(), ackHandler);

        AckErrorHandler ackErrorHandler = new AckErrorHandler(factory.getLocalSystemId(), this.connectionId, this.isIncoming);
        messageHandlers.put(ackErrorHandler.getOpCode(), ackErrorHandler);

        LegacyPingHandler legacyPingHandler = new LegacyPingHandler(factory.getLocalSystemId(), this.connectionId, this.isIncoming);
        messageHandlers.put(legacyPingHandler.getOpCode(), legacyPingHandler);

        AccessDeniedHandler accessDeniedHandler = new AccessDeniedHandler(factory.getLocalSystemId(), this.connectionId, this.isIncoming);
        messageHandlers.put(accessDeniedHandler.getOpCode(), accessDeniedHandler);

        ShutdownHandler shutdownHandler = new ShutdownHandler(factory.getLocalSystemId(), this.connectionId, this.isIncoming);
        messageHandlers.put(shutdownHandler.getOpCode(), shutdownHandler);

        // The ping handler is kept outside the map and is called directly from handlePing.
        // handlePong instead reaches the opcode 1 handler in the map.
        pingHandler = new PingHandler(factory.getLocalSystemId(), this.connectionId, this.isIncoming, this);
    }

    /**
     * Creates the send and download thread pools and registers their gauges.
     */
    protected void startExecutors() {
        // Each semaphore's permits match its pool size, or the receive capacity, so they bound the
        // work in flight independently of the executor queues.
        outgoingSendSemaphore = new Semaphore(outgoingSendThreadLimit);

        outgoingDownloadSemaphore = new Semaphore(outgoingDownloadThreadLimit);

        incomingQueueSemaphore = new Semaphore(queueMaxCapacity);

        //the send thread pool queue holds outgoingSendThreadLimit + 5 jobs
        sendQueue = new ArrayBlockingQueue<>(outgoingSendThreadLimit + 5);
        dataChannelSendExecutor = new ThreadPoolExecutor(outgoingSendThreadLimit,
            outgoingSendThreadLimit,
            1000L,
            TimeUnit.MILLISECONDS,
            sendQueue,
            TPC.newThreadFactory(getId().getSystemName() + "-send", "Gateway Network"),
            new ThreadPoolExecutor.CallerRunsPolicy());

        // the download thread pool queue holds outgoingDownloadThreadLimit + 5 jobs
        downloadQueue = new ArrayBlockingQueue<>(outgoingDownloadThreadLimit + 5);
        dataChannelDownloadExecutor = new ThreadPoolExecutor(outgoingDownloadThreadLimit,
            outgoingDownloadThreadLimit,
            1000L,
            TimeUnit.MILLISECONDS,
            downloadQueue,
            TPC.newThreadFactory(getId().getSystemName() + "-download", "Gateway Network"),
            new ThreadPoolExecutor.CallerRunsPolicy());

        pendingUploadsGauge = () -> (double) dataChannelSendExecutor.getActiveCount();
        factory.registerGauge(String.format("gateway-network.pendingUploads.%s", connectionId.id), pendingUploadsGauge);

        pendingUploadsMaxGauge = () -> (double) outgoingSendThreadLimit;
        factory.registerGauge(String.format("gateway-network.pendingUploadsMax.%s", connectionId.id),
            pendingUploadsMaxGauge);

        pendingDownloadsGauge = () -> (double) dataChannelDownloadExecutor.getActiveCount();
        factory.registerGauge(String.format("gateway-network.pendingDownloads.%s", connectionId.id),
            pendingDownloadsGauge);

        pendingDownloadsMaxGauge = () -> (double) outgoingDownloadThreadLimit;
        factory.registerGauge(String.format("gateway-network.pendingDownloadsMax.%s", connectionId.id),
            pendingDownloadsMaxGauge);

        // The number of messages being processed is the capacity minus the free permits: with 100
        // permits and 97 free, this reports 3.
        waitingProcessingGauge = () -> (double) queueMaxCapacity - incomingQueueSemaphore.availablePermits();
        factory.registerGauge(String.format("gateway-network.waitingProcessing.%s", connectionId.id),
            waitingProcessingGauge);

        waitingProcessingMaxGauge = () -> (double) queueMaxCapacity;
        factory.registerGauge(String.format("gateway-network.waitingProcessingMax.%s", connectionId.id),
            waitingProcessingMaxGauge);
    }

    /**
     * Cleans up the data channel executors.
     */
    protected void stopExecutors() {
        if (dataChannelSendExecutor != null) {
            dataChannelSendExecutor.shutdownNow();
        }
        if (dataChannelDownloadExecutor != null) {
            dataChannelDownloadExecutor.shutdownNow();
        }
        if (redundantPingExecutor != null) {
            redundantPingExecutor.shutdownNow();
        }
    }

    public URL getRemoteServerUrl() {
        return this.remoteHttpUrl;
    }

    protected String getLocalURL() {
        return localUrl;
    }

    /**
     * Establishes the Jetty web socket session. Error messages generated in
     * this method are compared to the previous message before they are logged.
     * A 'debug' message is logged if there is no change, otherwise an 'error'
     * message will be logged.
     */
    private boolean establishSession(URI uri) {
        String methodName = "establishSession";
        boolean success = false;

        try {
            int nextSessionId = factory.getNextSessionId();
            // A fresh session id is taken for every attempt. The flag set by setSessionId makes
            // pingSuccess log the new id once the connection works.
            setSessionId(nextSessionId);

            Future<Session> futConnect = factory.getWebSocketClient().connect(outgoingWebSocket, uri, request);

            if (logger.isDebugEnabled()) {
                logger.debug(methodName, String.format("Connecting to '%s'", uri));
            }

            // The connect waits at most webSocketTimeoutMillis. A timeout throws and is handled by
            // handleConnectException, after which the finally sleeps and closes.
            session = futConnect.get(webSocketTimeoutMillis, TimeUnit.MILLISECONDS);

            if (webSocketOpen()) {
                List<String> values = session.getUpgradeResponse().getHeaders("remoteSystemId");

                //check for the presence of the "remoteSystemId" header
                if (values != null && !values.isEmpty()) {
                    RemoteSystemId remoteIdUuidType = RemoteSystemId.parse(values.get(0));

                    //retrieve the remote UUID so that it can be stored for verification
                    outgoingRemoteUuid = remoteIdUuidType.id;

                    //use the response to update the system name for the remote system
                    WebSocketConnection.this.updateRemoteSystemName(remoteIdUuidType.getSystemName());

                    // When the remote identifies itself, the connection succeeds only if no other
                    // sending connection to the same id, or to the same system name, already
                    // exists.
                    success = this.checkOutgoingDuplicate(uri, remoteIdUuidType);
                } else {
                    success = true;
                }

                List<String> serializationVals = session.getUpgradeResponse().getHeaders("serializer");

                // Protobuf is used only when the remote explicitly answers "protobuf". Any other
                // or missing answer needs Java serialization, which is accepted only when it is
                // allowed locally.
                if (serializationVals != null && !serializationVals.isEmpty()
                    && "protobuf".equals(serializationVals.get(0))) {
                    serializer = "protobuf";
                } else if (allowJavaSerialization) {
                    serializer = "java";
                } else {
                    String msg = String.format("Remote gateway requires Java serialization, but Java serialization is disabled on this gateway. Connection is being aborted.",
                        uri.getHost());

                    IllegalStateException ise = new IllegalStateException(msg);
                    maybeLogError(methodName, msg, ise, false);
                    success = false;
                }

                List<String> pingPongVals = session.getUpgradeResponse().getHeaders("pingpong");
                // The web socket ping/pong heartbeat is switched on only when the remote
                // advertises it, so older remotes keep the legacy ping message.
                if (pingPongVals != null && !pingPongVals.isEmpty() && "true".equals(pingPongVals.get(0))) {
                    outgoingWebSocket.setJettyPingPong(true);
                    jettyPingPong = true;
                }
            }
        } catch (Exception e) {
            handleConnectException(uri, e);
        } finally {
            // success is still false when an exception was handled, when the upgrade response
            // lacked an open session, when the remote is a duplicate, or when the serializer check
            // refused Java serialization. All of these paths go through the sleep and the close
            // below.
            if (!success) {
                try {
                    // On any failed attempt the calling ping thread sleeps for the full web socket
                    // timeout before closing the socket. This throttles reconnects: with the
                    // default "websocket.timeout.millis" of 30000, a sender retries at most about
                    // once every 30 seconds plus the connect wait.
                    Thread.sleep(webSocketTimeoutMillis);
                } catch (InterruptedException ignore) {
                }
                closeWebSocket("Sender connect failed");
            }
        }

        return success;
    }

    /**
     * Invoked when an unexpected exception occurs when connecting to a remote Metro endpoint.
     *
     * @param uri the URI
     * @param e   the exception
     */
    private void handleConnectException(URI uri, Exception e) {
        String methodName = "handleConnectException";

        // Connect errors arrive wrapped, typically by the future's get, so the cause is inspected
        // to choose the log message.
        if (e.getCause() instanceof UpgradeException) {
            UpgradeException ue = (UpgradeException) e.getCause();
            int responseCode = ue.getResponseStatusCode();
            // A request path containing "/main/web" is treated as a remote that predates platform
            // version 8.0.
            if (ue.getRequestURI().getPath() != null && ue.getRequestURI().getPath().contains("/main/web")) {
                maybeLogError(methodName, String.format("Connection attempt to '%s' failed! Remote " +
                    "gateway must be platform version 8.0 or later.", uri), ue);
            } else {
                maybeLogError(methodName, String.format("Connection attempt to '%s' failed! Response code='%d', " +
                    "error message='%s'.", uri, responseCode, e.getMessage()), ue);
            }
        } else if (e.getCause() instanceof SSLHandshakeException) {
            SSLHandshakeException ssle = (SSLHandshakeException) e.getCause();
            Throwable cause = ssle.getCause();
            // When the handshake exception has a nested cause, the message logs that cause's own
            // cause.
            if (cause != null) {
                maybeLogError(methodName, String.format("Connection attempt to '%s' failed! Error " +
                    "message='%s'", uri, cause.getCause()), ssle);
            } else {
                maybeLogError(methodName, String.format("Connection attempt to '%s' failed! Error " +
                    "message='%s'", uri, ssle.getMessage()), ssle);
            }
        } else if (e.getCause() instanceof EofException && useSsl) {
            maybeLogError(methodName, String.format("Connection attempt to '%s' failed! This machine's " +
                "Gateway Network certificate may need to be approved on the remote " +
                "machine.", uri), e);
        } else {
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.toString();
            }
            maybeLogError(methodName, String.format("Connection attempt to '%s' failed! " +
                "Verify that your host and port settings are correct. " +
                "Error message='%s'", uri, msg), e, false);
        }
    }

    /**
     * Checks the connection tables to determine whether a session can be established with
     * the remote gateway. An error is logged and false is returned if there is a remote ID
     * match or a name match on an existing outgoing connection.
     *
     * @param uri              the URI that a response is being sent back to
     * @param remoteIdUuidType the ID of the remote system
     * @return true if it an outgoing connection is not duplicative
     */
    private boolean checkOutgoingDuplicate(URI uri, RemoteSystemId remoteIdUuidType) {
        // Duplicates are checked first by remote id and then by system name. Either match refuses
        // this connection.
        boolean success = !factory.isOutgoingDuplicate(remoteIdUuidType);

        if (!success) {
            //there already is an outgoing connection to this gateway,
            //so refuse to allow a second connection
            String msg = String.format("An outgoing connection with remote id '%s' already " +
                    "exists on the Gateway Network! A new connection to gateway '%s' at url '%s' cannot be established",
                remoteIdUuidType.id,
                remoteIdUuidType.getSystemName(),
                uri);

            //log that this connection attempt is being rejected as a duplicate
            maybeLogError("hasOutgoingDuplicate", msg, null);
        } else {
            //perform a check for duplicates just based on name
            success = !factory.isOutgoingDuplicate(remoteIdUuidType.getSystemName());

            if (!success) {
                String msg = String.format("An outgoing connection with gateway name '%s' already " +
                        "exists on the Gateway Network! " +
                        "A new connection to the gateway with remote id '%s' and url '%s' cannot be established",
                    remoteIdUuidType.getSystemName(),
                    remoteIdUuidType.id,
                    uri);

                maybeLogError("hasOutgoingDuplicate", msg, null);
            }
        }

        return success;
    }

    /**
     * Sends a control message across the web socket connection.
     *
     * @param header the header to be sent
     * @param setAck a flag telling the protocol handler to wait for an ack
     * @return a Future that will either complete normally of with exception or when ACK is received
     * (if expected) or complete normally.
     */
    public CompletableFuture<Void> sendControlMsg(ProtocolHeader header, boolean setAck) {
        String methodName = "sendControlMsg";

        //without an expected ack, the CF is completed in the callback's succeed()
        CompletableFuture<Void> future = new CompletableFuture<>();

        //this case can arise if both this side of the connection and the remote
        //system have already shut down (removing the session object) when one
        //side sends the shutdown message at the same time as the other; in this
        //case, there is no reason to add the shutdown message to the message queue
        if (7 == header.getOpCode() && !webSocketOpen()) {
            logger.info("sendControlMsg", "Web socket session has already been lost, SHUTDOWN message will not be sent");
            future.complete(null);
            return future;
        }

        if (logger.isTraceEnabled()) {
            String trace = ProtocolLogger.printHeader(header);
            logger.trace(methodName, String.format("Dispatching message[%d] %s", header.getMessageId(), trace));
        }

        //serialize the message
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            ProtocolHeader.encode(header, outputStream);

            //if setting an ack, add the message to the future map before sending
            if (setAck) {
                // The ack entry is added before the write is dispatched, because the remote's ack
                // could otherwise arrive before the future is registered.
                factory.addPendingAck(header.getMessageId(), future, header.getOpCode());
            }

            getOutgoingMeter().mark(getCachedHeaderSize(header));

            // The write is issued from the common async pool, so a caller does not block inside
            // Jetty's sendBinary. The future is returned immediately and completes from the write
            // callback or, when an ack is expected, from the ack handler.
            CompletableFuture.runAsync(() -> {
                session.sendBinary(ByteBuffer.wrap(outputStream.toByteArray()), new Callback() {
                    @Override
                    public void fail(Throwable x) {
                        future.completeExceptionally(new LocalException("Web socket write failed", x,
                            ErrorCodes.WEBSOCKET_WRITE_FAIL));
                    }

                    @Override
                    public void succeed() {
                        //if there is no ack expected then complete the future at this point
                        //otherwise the future will be completed when or if the ack is received
                        if (!setAck) {
                            future.complete(null);
                        }
                    }
                });
            });

        } catch (IOException e) {
            //it is possible that an exception may be thrown when attempting to encode the protocol header
            future.completeExceptionally(new LocalException(
                "IOException occurred when attempting to send control message over web " + "socket",
                e,
                ErrorCodes.LOCAL_IO_EXCEPTION));
        }

        return future;
    }

    @Override
    public CompletableFuture<Void> handle(ServerId targetAddress, TransportMessage msg) {

        short nextId = factory.getNextMessageId();
        // Only bit 1, the protobuf marker, is set for a direct send, giving 2 for protobuf and 0
        // for Java serialization. The WAITING notice adds bit 0 on top of this.
        byte flags = (byte) (msg.isProtobufMsg() ? 2 : 0);
        ProtocolHeader header = new ProtocolHeader().setMessageId(nextId)
                                                    .setOpCode(3)
                                                    .setSubCode(0)
                                                    .setFlags(flags)
                                                    .setSenderId(factory.getLocalSystemId())
                                                    .setTargetAddress(targetAddress == null ? ""
                                                        : targetAddress.toEncodedString())
                                                    .setSenderURL(getLocalURL());


        CompletableFuture<Void> future = new CompletableFuture<>();

        if (getStatus() != ConnectStatus.Running) {
            String errMsg = getLogger().logFormat("handle",
                String.format("Connection from %s to %s is not available, the current status is %s [%s]",
                    factory.getLocalSystemId(),
                    getId(),
                    getStatus(),
                    System.identityHashCode(this)));
            future.completeExceptionally(new LocalException(errMsg, ErrorCodes.REMOTE_NOT_AVAILABLE));
        } else {
            //send the data channel message on its own thread
            if (dataChannelEnabled) {
                SendEnvelope envelope = new SendEnvelope(future, header, msg);
                scheduleSend(envelope);
            } else {
                //if the data channel is disabled, the message needs to be stored on the server/client
                storeForDownload(header, msg, future, true);
            }
        }

        return future;
    }


    /**
     * Gets the outgoing transport meter for this connection.
     *
     * @return the meter
     */
    public Meter getOutgoingMeter() {
        return outgoingMeter;
    }

    public Meter getIncomingMeter() {
        return incomingMeter;
    }

    public Counter getFaultCounter() {
        return faultCounter;
    }

    public boolean isIPv4Address(String address) {
        return IPV4_PATTERN.matcher(address).matches();
    }

    private String getCachedRemoteIpAddress() {
        return cachedRemoteIpAddress;
    }

    private String getCachedRemoteHostname() {
        return cachedRemoteHostname;
    }

    private void setCachedRemoteIpAddress(String remoteAddr) {
        this.cachedRemoteIpAddress = remoteAddr;
    }

    private void setCachedRemoteHostname(String remoteAddr) {
        this.cachedRemoteHostname = remoteAddr;
    }

    /**
     * Gets a long value that corresponds with the number of bytes that make up the
     * ProtocolHeader that exists as the message envelope for the data being sent or received.
     * This helps with the meters so that the transport layer size of every message can be
     * accurately determined.
     *
     * @param header the header, with the expected message ID field already set for this POST
     * @return a long value for expected number of bytes in the header
     */
    public long getCachedHeaderSize(final ProtocolHeader header) {
        //the header size is computed once via ProtocolHeader.getSizeAsBytes() and then reused
        if (cachedHeaderLength == -1) {
            try {
                cachedHeaderLength = ProtocolHeader.getSizeAsBytes(header);
            } catch (IOException e) {
                getLogger().debug("getCachedHeaderSize", "Could not get size of protocol header", e);
                return 0;
            }
        }

        return cachedHeaderLength;
    }

    public long getCachedPingPongHeaderSize(final ProtocolHeader pingPongHeader) {
        if (cachedPingPongHeaderLength == -1) {
            try {
                cachedPingPongHeaderLength = ProtocolHeader.getSizeAsBytes(pingPongHeader);
            } catch (IOException e) {
                getLogger().debug("getCachedPingPongHeaderSize", "Could not get size of protocol header", e);
                return 0;
            }
        }

        return cachedPingPongHeaderLength;
    }

    /**
     * Resets the security context and adds the remote IP address or hostname, and whether SSL is used,
     * for propagation to application space.
     */
    private void setSecurityContextInfo() {
        // The thread-local context is reset first so values from an earlier message on this pooled
        // thread are not carried into the application.
        SecurityContextThreadLocal.instance().reset();

        String remoteIpAddr = getCachedRemoteIpAddress();
        String remoteHostname = getCachedRemoteHostname();
        // Pass the remote IP address to the security context if we already have it
        // Otherwise, extract it from the remote URL and then store it for later use so we don't
        // have to extract it again when generate audit logs later.
        if (remoteIpAddr != null) {
            SecurityContextThreadLocal.instance().get().put("src_ip", remoteIpAddr);
        } else if (remoteHostname != null) {
            SecurityContextThreadLocal.instance().get().put("src_hostname", remoteHostname);
        } else {
            //retrieve the remote address from the remote server URL
            String remoteAddr =
                (getRemoteServerUrl() != null ? getRemoteServerUrl().getHost() : "");

            //if the remote address is an IPv4 address then use the src_ip key
            if (isIPv4Address(remoteAddr)) {
                setCachedRemoteIpAddress(remoteAddr);
                SecurityContextThreadLocal.instance().get().put("src_ip", remoteAddr);
            } else {
                //the URL has a hostname address so use src_hostname key
                setCachedRemoteHostname(remoteAddr);
                SecurityContextThreadLocal.instance().get().put("src_hostname", remoteAddr);
            }
        }

        SecurityContextThreadLocal.instance().get().put("sec_conn", useSsl);
    }

    /**
     * Called after a web socket message has been fully read from the input stream. Using the supplied header, the
     * transport meta bits flag is checked to see if this message is protobuf-encoded or java-serialized.
     * The message is then forwarded to the application, and an ACK or ERROR header is written once it completes.
     *
     * @param header       the header for the inbound server message
     * @param inputStream  the response inputstream from which the body of the message may be read
     * @param outputStream the output stream to which any ACK may be written
     * @return a Future containing any return value, or an exception describing any local failure
     */
    public CompletableFuture<Void> onDataReceived(ProtocolHeader header, InputStream inputStream,
                                                  OutputStream outputStream) {
        String methodName = "onDataReceived";

        if (logger.isTraceEnabled()) {
            logger.trace(methodName,
                String.format("Message[%d] Received data message: %s",
                    header.getMessageId(),
                    ProtocolLogger.printHeader(header)));
        }

        // Opcode 4 is the ERROR opcode built by createErrorHeader. An error arriving on the data
        // path fails the local pending-ack future and produces no response.
        if (4 == header.getOpCode()) {
            handleRemoteError(header);
            return CompletableFuture.completedFuture(null);
        }

        // accessDenied is only read back from its own getter here, so this re-reads the field's
        // current value. While it is true, every incoming data message is answered with ACCESS
        // DENIED and its body is never read.
        accessDenied = getAccessDenied();

        if (accessDenied) {
            ProtocolHeader deniedHeader = null;
            try {
                //build and encode ACCESS DENIED message
                deniedHeader = createAccessDeniedHeader(header.getMessageId());
                ProtocolHeader.encode(deniedHeader, outputStream);

                outgoingMeter.mark(getCachedHeaderSize(header));
            } catch (IOException e) {
                maybeLogError(methodName,
                    String.format("Could not encode ACCESS DENIED message header, header contents were:%s",
                        ProtocolLogger.printHeader(deniedHeader)),
                    e);
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
            return CompletableFuture.completedFuture(null);
        }

        CompletableFuture<Void> done = new CompletableFuture<>();

        CompletableFuture<Void> routeFuture = null;

        ProtocolHeader errHeader = null;

        boolean acquired = false;

        //as messages initially go through their respective data channel executor thread,
        //it is acceptable to set the thread pool here, but set it ONLY for THIS thread
        TPC.TPCUnset tpcSystem = TPC.setSystem("Gateway Network");
        try {
            try {
                // This blocks for up to messageTimeoutMillis when queueMaxCapacity messages are
                // already being processed. A timeout falls into the outer catch and is answered
                // with an error header.
                reserveIncomingCapacity();
                acquired = true;

                MeterTrackedInputStream mis = new MeterTrackedInputStream(inputStream, incomingMeter, true);

                TransportMessage transportMsg;
                // Bit 1 of the flags selects protobuf decoding. Without it the body is
                // Java-serialized and is read only when allowJavaSerialization is set; otherwise
                // the message is refused with an error header.
                if (ProtocolHeader.isBitSet(header.getFlags(), 1)) {
                    transportMsg = TransportMessage.createProtobufFromStream(mis);
                } else if (allowJavaSerialization) {
                    // Java-serialized message
                    transportMsg = TransportMessage.createFrom(mis);
                } else {
                    throw new LocalException(String.format(
                        "Message[%d] is Java-serialized, but Java serialization is disabled on this gateway",
                        header.getMessageId()), ErrorCodes.GENERAL_PROTOCOL_EXCEPTION);
                }

                try {

                    setSecurityContextInfo();

                    //finally, invoke the remote notification callback
                    //This is the actual task of forwarding the message to any listeners on this Metro Bridge
                    routeFuture = forward(header.getMessageId(),
                        header.getTargetAddress(),
                        transportMsg);
                } catch (Exception e) {
                    getLogger().error(methodName,
                        String.format("Message[%d] Exception occurred as message was being forwarded to application",
                            header.getMessageId()),
                        e);
                    errHeader = createErrorHeader(e, header.getMessageId());
                }
            } catch (Exception miscEx) {
                maybeLogError(methodName, "Unexpected error processing message", miscEx);
                errHeader = createErrorHeader(miscEx, header.getMessageId());
            }

            // Capacity and stream cleanup happens in finishReceive.

            if (routeFuture != null) {
                // The ack or error header is written only after the application's future completes
                // or the hand-off timeout fires. The input and output streams stay open until
                // then, because finishReceive closes them.
                routeFuture
                    .orTimeout(handoffTimeoutSeconds, TimeUnit.SECONDS)
                    .whenCompleteAsync((v, ex) -> {
                        ProtocolHeader response = null;
                        ProtocolHeader errH = null;

                        if (ex == null) {
                            response = createAckHeader(header.getMessageId(), false);
                        } else {
                            Throwable cause = unwrapFutureCause(ex);
                            maybeLogError(methodName,
                                "Exception thrown in application, error ack will be sent to remote",
                                cause);
                            errH = createErrorHeader(toException(cause), header.getMessageId());
                        }

                        // The ack path passes acquired as true. A non-null routeFuture can only
                        // exist after reserveIncomingCapacity succeeded, so the permit must be
                        // released once the application finishes, not earlier.
                        finishReceive(response, errH, true, inputStream, outputStream, header, done);
                    }, MetroExecutors.SharedExecutor);
            } else {
                // With no routeFuture, the permit is released only if it was actually taken. A
                // TimeoutException from reserveIncomingCapacity leaves acquired false, and
                // releasing then would add an extra permit to the semaphore.
                finishReceive(null, errHeader, acquired, inputStream, outputStream, header, done);
            }
        } finally {
            tpcSystem.unset();
        }

        return done;
    }

    private void finishReceive(ProtocolHeader response, ProtocolHeader errHeader,
                               boolean acquired,
                               InputStream inputStream, OutputStream outputStream,
                               ProtocolHeader header,
                               CompletableFuture<Void> done) {
        String methodName = "onDataReceived";

        try {
            if (response != null) {
                try {
                    ProtocolHeader.encode(response, outputStream);
                    // The meter uses the cached header length. It is still -1 when no header size
                    // has been measured yet.
                    outgoingMeter.mark(cachedHeaderLength);
                } catch (IOException e) {
                    maybeLogError(methodName,
                        String.format("Could not encode ACK message header, header contents were:%s",
                            ProtocolLogger.printHeader(response)),
                        e);
                }
            } else if (errHeader != null) {
                try {
                    ProtocolHeader.encode(errHeader, outputStream);
                    outgoingMeter.mark(cachedHeaderLength);
                } catch (IOException e) {
                    maybeLogError(methodName,
                        String.format("Could not encode ERROR message header, header contents were:%s",
                            ProtocolLogger.printHeader(errHeader)),
                        e);
                }
            }
        } finally {
            if (acquired) {
                releaseIncomingCapacity();
            }
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
            done.complete(null);
        }

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(methodName,
                String.format("Message[%d] POST handling operation complete", header.getMessageId()));
        }
    }

    private static Throwable unwrapFutureCause(Throwable ex) {
        // Futures wrap application failures in CompletionException or ExecutionException. The
        // wrapper is removed so the error header carries the application's error code.
        return ((ex instanceof CompletionException || ex instanceof ExecutionException)
            && ex.getCause() != null) ? ex.getCause() : ex;
    }

    private static Exception toException(Throwable cause) {
        // Errors and other non-Exception throwables are wrapped so createErrorHeader can accept
        // them.
        return cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
    }

    /**
     * Indicates to the receiver that the remote side has notified us that there was a processing exception. Thus, we
     * should forward the exception to our remote context as well (via message context).
     *
     * @param header the error header received from the remote
     */
    private void handleRemoteError(final ProtocolHeader header) {
        short messageId = header.getMessageId();
        short errNum = ProtocolHeader.fromSubcodeLower(header.getSubCode());
        ErrorCodes errCode = ErrorCodes.getByCode(errNum);

        WebSocketFactory.TimestampFuture timestamp = factory.removePendingAck(messageId);

        // The error number travels in the lower part of the subcode, as written by
        // createErrorHeader, and is mapped back to an ErrorCodes value here.
        timestamp.future.completeExceptionally(new RemoteException(String.format("Exception occurred on remote machine, error code=%s " +
            "[%d]",
            errCode.name(),
            errCode.getCode()),
            errCode,
            header.getSenderId(),
            messageId));
    }

    public void postDownloadMessage(final ProtocolHeader header) {
        // Asynchronously schedule the message download not on the current receiver task.
        MetroExecutors.SharedExecutor.submit(() -> {
            scheduleDownload(header);
        });
    }

    /**
     * Invokes the application message handler.
     *
     * @param headerId       the header id of the message
     * @param targetAddress  the target address
     * @param msg            the {@link TransportMessage}
     * @return an CompletableFuture to be completed either exceptionally or not by the application, or a completed future when none present.
     */
    protected CompletableFuture<Void> forward(short headerId, String targetAddress, TransportMessage msg) throws Exception {
        return this.receiver.handleIncoming(new HttpChannelMeta(connectionId.id, headerId),
            ServerId.fromString(targetAddress),
            msg);
    }

    /**
     * Allocates a queue object to an inbound message.
     *
     * @throws TimeoutException if the queue is full and a lock can't be acquired in {@link #messageTimeoutMillis} ms.
     */
    protected void reserveIncomingCapacity()
        throws Exception {
        boolean ret =
            incomingQueueSemaphore.tryAcquire(messageTimeoutMillis, TimeUnit.MILLISECONDS);

        if (logger.isTraceEnabled()) {
            logger.trace("reserveIncomingCapacity",
                String.format("Receive semaphore acquired=%s, remaining permits: %d",
                    ret,
                    incomingQueueSemaphore.availablePermits()));
        }

        if (!ret) {
            throw new TimeoutException("Unable to acquire a receive lock in the specified amount of time.");
        }
    }

    /**
     * Increments the semaphore so a suspended thread can resume.
     */
    protected void releaseIncomingCapacity() {
        incomingQueueSemaphore.release();
        if (logger.isTraceEnabled()) {
            logger.trace("releaseCapacity",
                String.format("Receive semaphore released, available permits: %d",
                    incomingQueueSemaphore.availablePermits()));
        }
    }

    /**
     * Allocates a queue object to an outgoing message.
     *
     * @throws TimeoutException if the queue is full and a lock can't be acquired in {@link #messageTimeoutMillis} ms.
     */
    protected void reserveOutgoingSendCapacity()
        throws Exception {
        boolean ret =
            outgoingSendSemaphore.tryAcquire(messageTimeoutMillis, TimeUnit.MILLISECONDS);

        if (logger.isTraceEnabled()) {
            logger.trace("reserveOutgoingSendCapacity",
                String.format("Send semaphore acquired=%s, remaining permits: %d",
                    ret,
                    outgoingSendSemaphore.availablePermits()));
        }

        if (!ret) {
            throw new TimeoutException("Unable to acquire a send lock in the specified amount of time.");
        }
    }

    /**
     * Increments the semaphore so a suspended outbound thread can resume.
     */
    protected void releaseOutgoingSendCapacity() {
        outgoingSendSemaphore.release();
        if (logger.isTraceEnabled()) {
            logger.trace("releaseOutgoingSendCapacity",
                String.format("Send semaphore released, available permits: %d",
                    outgoingSendSemaphore.availablePermits()));
        }
    }

    /**
     * Sequester a download executor thread.
     *
     * @throws TimeoutException if the queue is full and a lock can't be acquired in {@link #messageTimeoutMillis} ms.
     */
    protected void reserveOutgoingDownloadCapacity() throws Exception {
        boolean ret = outgoingDownloadSemaphore.tryAcquire(messageTimeoutMillis, TimeUnit.MILLISECONDS);

        if (logger.isTraceEnabled()) {
            logger.trace("reserveOutgoingDownloadCapacity",
                String.format("Download semaphore acquired=%s, remaining permits: %d",
                    ret,
                    outgoingDownloadSemaphore.availablePermits()));
        }

        if (!ret) {
            throw new TimeoutException("Unable to acquire a download lock in the specified amount of time.");
        }
    }

    /**
     * Release sequestered download executor thread.
     */
    protected void releaseOutgoingDownloadCapacity() {
        outgoingDownloadSemaphore.release();
        if (logger.isTraceEnabled()) {
            logger.trace("releaseOutgoingDownloadCapacity",
                String.format("Download semaphore released, available permits: %d",
                    outgoingDownloadSemaphore.availablePermits()));
        }
    }

    public String getLocalSystemId() {
        return factory.getLocalSystemId();
    }

    @Override
    public Direction getDirection() {
        return isIncoming() ? Direction.Incoming : Direction.Outgoing;
    }

    @Override
    public String getSerializer() {
        return serializer;
    }

    @Override
    public boolean allowsJavaSerialization() {
        return allowJavaSerialization;
    }

    /**
     * Indicates whether this connection is a server.
     *
     * @return true if this connection is a server, false if it is a client
     */
    public boolean isIncoming() {
        return isIncoming;
    }

    /**
     * Builds an HTTP GET object for the remote system using the HttpGet constructor along with defaults.
     *
     * @param remoteUri the server URI
     * @return an HttpGet object
     */
    public HttpGet buildHttpGet(final URI remoteUri) {
        HttpGet httpGet = new HttpGet(remoteUri);
        httpGet.setConfig(requestConfig);
        return httpGet;
    }

    /**
     * Constructs an HTTP POST object for the remote system using the supplied default parameters.
     *
     * @param remoteUrl the server address minus the request
     * @return an HTTP POST object
     */
    public HttpPost buildHttpPost(final String remoteUrl) {
        HttpPost httpPost = new HttpPost(remoteUrl);
        httpPost.setConfig(requestConfig);
        return httpPost;
    }

    /**
     * Adds a {@link RunSend} task (that contains an outgoing message) to the upload thread pool.
     *
     * @param envelope the waiting message
     */
    protected void scheduleSend(SendEnvelope envelope) {
        final String methodName = "scheduleSend";

        RunSend runSend = new RunSend(envelope);

        try {
            if (logger.isTraceEnabled()) {
                int permits = outgoingSendSemaphore.availablePermits();
                logger.trace(methodName, String.format("Available send permits:%d", permits));
            }

            // The permit is taken on the calling thread before the task is queued. At most
            // outgoingSendThreadLimit sends are in flight or queued at once. Beyond that, callers
            // block for up to messageTimeoutMillis and then fail the future with a
            // TimeoutException.
            reserveOutgoingSendCapacity();

            // The executor queue holds outgoingSendThreadLimit + 5 tasks, more than the semaphore
            // ever admits, so CallerRunsPolicy should only apply after the executor has been shut
            // down.
            dataChannelSendExecutor.execute(runSend);

            if (logger.isDebugEnabled()) {
                if (dataChannelSendExecutor.getActiveCount() >= outgoingSendThreadLimit) {
                    logger.debug(methodName,
                        String.format("All send threads are now busy, most recent message was %s",
                            ProtocolLogger.printHeader(envelope.getHeader())));
                }

                if (outgoingSendSemaphore.availablePermits() == 0) {
                    logger.debug(methodName,
                        String.format("The send queue is full, most recent message was %s",
                            ProtocolLogger.printHeader(envelope.getHeader())));
                }
            }
        } catch (InterruptedException e) {
            getLogger().error(methodName, "Date channel semaphore: schedule interrupted.", e);
            envelope.getFuture().completeExceptionally(e);
        } catch (Exception e) {
            getLogger().error(methodName, "Error executing message send: " + e.getMessage());
            envelope.getFuture().completeExceptionally(e);
        }
    }

    /**
     * Adds a {@link RunDownload} task to the download thread pool.
     *
     * @param header the {@link ProtocolHeader} for the download
     */
    protected void scheduleDownload(final ProtocolHeader header) {
        RunDownload runDownload = new RunDownload(header);

        try {
            reserveOutgoingDownloadCapacity();
            dataChannelDownloadExecutor.execute(runDownload);
        } catch (RejectedExecutionException e) {
            getLogger().error("scheduleDownload", String.format(
                "Download executor has rejected message: %s: " +
                    "currently configured for %d thread(s) " +
                    "and %d queue capacity",
                e.getMessage(),
                outgoingDownloadThreadLimit,
                downloadQueue.size()), e);

        } catch (Exception e) {
            getLogger().error("scheduleDownload", "Error executing message download: " + e.getMessage());
        }
    }

    public ProtocolHandler getMessageHandler(int opCode) {
        return messageHandlers.get(opCode);
    }

    /**
     * Calls <code>getLogger().error()</code> if the error message has changed, otherwise
     * call <code>getLogger().debug()</code>.
     *
     * @param method  the calling method
     * @param message the error message
     * @param e       the exception to be logged with the error message
     */
    protected void maybeLogError(String method, String message, Throwable e) {
        maybeLogError(method, message, e, true);
    }

    /**
     * Calls <code>getLogger().error()</code> if the error message has changed, otherwise
     * call <code>getLogger().debug()</code>.
     *
     * @param method           the calling method
     * @param message          the error message
     * @param e                the exception to be logged with the error message
     * @param printStackTraces determines whether to pass a Throwable to the log methods
     */
    protected void maybeLogError(String method, String message, Throwable e, boolean printStackTraces) {
        if (e instanceof ExecutionException) {
            //use the cause when dealing with a CompletableFuture.get()
            e = e.getCause();
        }

        boolean equalsLastKnownError = false;

        //check if the error is the same as the last
        if (getLastConnectError().isPresent()) {
            equalsLastKnownError = getLastConnectError().get().equals(message);
        }

        if (equalsLastKnownError) {
            if (e != null && printStackTraces) {
                getLogger().debug(method, message, e);
            } else {
                getLogger().debug(method, message);
            }
        } else {
            if (e != null && printStackTraces) {
                getLogger().error(method, message, e);
            } else {
                getLogger().error(method, message);
            }
            //update the last known error
            setLastConnectError(message);
        }
        //reports connection error back to metro handler layer
        reportError(message);
    }

    /**
     * Notifies listeners of a problem with this connection
     */
    public void reportError(String errMsg) {
        stateListeners.forEach(l -> l.reportError(errMsg));
    }

    /**
     * Constructs and returns an ACK header for the supplied message.
     *
     * @param messageId the message ID of the message
     * @return a header for an ack
     */
    public ProtocolHeader createAckHeader(final short messageId, final boolean sendUuid) {
        String theLocalUrl = getLocalURL();
        byte flags = (byte) 0;

        if (sendUuid) {
            theLocalUrl += String.format(UUID_REQ_PARAM, getLocalUUID());
            //used to indicate that the truncated URL encoded in the senderId field
            //actually contains a UUID call-back endpoint in the URL as well
            flags = (byte) 1;
        }

        return new ProtocolHeader().setMessageId(messageId)
                                   .setOpCode(1)
                                   .setSubCode(0)
                                   .setFlags(flags)
                                   .setSenderId(factory.getLocalSystemId())
                                   .setTargetAddress("")
                                   .setSenderURL(theLocalUrl);
    }

    /**
     * Constructs and returns an ERROR header for the supplied message.
     * The error code is carried in the subcode field of the header.
     *
     * @param e         the cause of the error
     * @param messageId the message ID of the message
     * @return a header for an ack
     */
    protected ProtocolHeader createErrorHeader(Exception e, short messageId) {
        short errNum = ErrorCodes.GENERAL_PROTOCOL_EXCEPTION.getCode();
        //use the cause when dealing with a CompletableFuture.get()
        if (e instanceof ExecutionException && e.getCause() != null) {
            e = (Exception) e.getCause();
        }


        if (e instanceof LocalException) {
            LocalException le = (LocalException) e;
            errNum = le.getErrorNum();
        } else if (e instanceof ApplicationException ae) {
            errNum = ae.getErrorNum();
        } else if (e.getCause() instanceof ApplicationException) {
            ApplicationException ae = (ApplicationException) e.getCause();
            errNum = ae.getErrorNum();
        }

        // The error number travels in the subcode field, which handleRemoteError decodes on the
        // other side.
        int subCode = errNum;

        return new ProtocolHeader().setMessageId(messageId)
                                   .setOpCode(4)
                                   .setSubCode(subCode)
                                   .setFlags((byte) 0)
                                   .setSenderId(factory.getLocalSystemId())
                                   .setTargetAddress("")
                                   .setSenderURL(getLocalURL());
    }

    /**
     * Constructs and returns an ACCESS DENIED header for the supplied message.
     *
     * @param messageId the ID of the message
     * @return a header for an ack
     */
    public ProtocolHeader createAccessDeniedHeader(short messageId) {
        return new ProtocolHeader().setMessageId(messageId)
                                   .setOpCode(8)
                                   .setSubCode(0)
                                   .setFlags((byte) 0)
                                   .setSenderId(factory.getLocalSystemId())
                                   .setTargetAddress("")
                                   .setSenderURL(getLocalURL());
    }

    /**
     * Constructs and returns an SHUTDOWN header for the supplied message.
     * The delay is carried in the subCode field.
     *
     * @return a header for the shutdown message
     */
    protected ProtocolHeader createShutdownHeader(boolean restart) {
        short nextId = factory.getNextMessageId();

        // The 5000 ms delay travels in the subcode field of the SHUTDOWN header, and the restart
        // request travels in the flags.
        int delay = 5 * 1000; //milliseconds
        byte doRestart = restart ? (byte) 1 : (byte) 0;

        return new ProtocolHeader().setMessageId(nextId)
                                   .setOpCode(7)
                                   .setSubCode(delay)
                                   .setFlags(doRestart)
                                   .setSenderId(factory.getLocalSystemId())
                                   .setTargetAddress("")
                                   .setSenderURL(getLocalURL());
    }

    //accessor for the receive queue capacity
    public int getReceiveMaxCapacity() {
        return queueMaxCapacity;
    }

    public Optional<String> getOutgoingRemoteUUID() {
        return Optional.ofNullable(outgoingRemoteUuid);
    }

    public void setOutgoingRemoteUUID(String uuid) {
        this.outgoingRemoteUuid = uuid;
    }

    @Override
    public String toString() {
        String direction = (isIncoming() ? "incoming from " : "outgoing to ");
        return direction + Objects.requireNonNullElse(remoteHttpUrl, "Not connected");
    }

    public void setSSLCertificates(List<X509Certificate> certificates) {
        // Make an immutable copy to forbid manipulation outside this class
        remoteCertificates = certificates == null ? null : List.copyOf(certificates);
    }

    public Optional<List<X509Certificate>> getSSLCertificates() {
        return Optional.ofNullable(remoteCertificates);
    }

    /**
     * Registers an incoming web socket as having an open websocket proxy instance in memory
     * @param websocket incoming websocket with proxy instance
     */
    public void registerIncomingWebSocket(MetroWebSocket websocket) {
        incomingWebSocket = websocket;
    }

    /**
     * Sets the value of the jettyPingPong flag
     * @param usePingPong whether the heartbeat uses Jetty ping/pong
     */
    public void setJettyPingPong(boolean usePingPong) {
        this.jettyPingPong = usePingPong;
    }

    /**
     * Handles an incoming ping message, replying with a pong
     * @param header the header supplied with the ping message
     */
    protected void handlePing(ProtocolHeader header) {
        pingHandler.handleMessage(header);
        incomingMeter.mark(getCachedHeaderSize(header));
    }

    /**
     * Handles an incoming pong message
     * @param header the header supplied with the pong message
     */
    protected void handlePong(ProtocolHeader header) {
        // Pongs are handled by the opcode 1 handler, the same one that completes ordinary acks.
        messageHandlers.get(1).handleMessage(header, this);
        incomingMeter.mark(getCachedHeaderSize(header));
    }

    /**
     * A task run by the thread pool that sends an outgoing message to the remote data channel
     * via HTTP POST and handles the response header returned by the remote.
     */
    private class RunSend implements Runnable {

        private static final ServerMessageHeaderSerializer smHeaderSerializer =
            new ServerMessageHeaderSerializer();

        private final SendEnvelope envelope;
        private final HttpClientContext context;

        final String methodName = "RunSend.run";

        public RunSend(SendEnvelope envelope) {
            this.envelope = envelope;
            this.context = HttpClientContext.create();
            this.context.setUserToken(factory.getLocalPrincipal());
        }

        public void run() {

            ProtocolHeader header = envelope.getHeader();
            CompletableFuture<Void> future = envelope.getFuture();
            TransportMessage msg = envelope.getMsg();
            final Instant sendStartTime = Instant.now();

            InputStream is = null;
            CloseableHttpResponse response = null;

            //Propagate the TPC system to the thread of execution - system logging attribute
            TPC.TPCUnset tpcSystem = TPC.setSystem("Gateway Network");
            try {

                // The caller may already have completed or cancelled the future, for example on
                // its own timeout, while this task waited in the queue. Nothing is sent in that
                // case, but the finally still releases the send permit.
                if (envelope.getFuture().isDone()) {
                    if (getLogger().isDebugEnabled()) {
                        String trace = ProtocolLogger.printHeader(header);
                        getLogger().debug("runSend", String.format("Future was already completed for message, will not send. Header=[%s]", trace));
                    }
                    return;
                }

                if (getLogger().isDebugEnabled() || getLogger().isTraceEnabled()) {

                    String trace = ProtocolLogger.printHeader(header);
                    if (msg.isProtobufMsg()) {
                        if (getLogger().isTraceEnabled()) {
                            String finalMsg = ProtocolLogger.printServerMessage(header,
                                msg.getProtobufMsg().headerPb(), msg.getProtobufMsg().message());
                            getLogger().trace(methodName, "Message[%d] Protobuf Message going onto the wire as HTTP POST: %s".formatted(header.getMessageId(), finalMsg));
                        } else {
                            String msgHeader = ProtobufUtil.protobufMsgToJson(msg.getProtobufMsg().headerPb());
                            getLogger().debug(methodName, "Message[%d] Protobuf Message going onto the wire as HTTP POST: %s".formatted(header.getMessageId(), msgHeader));
                        }
                    } else {
                        getLogger().debug(methodName,
                            String.format("Message[%d] Non-Protobuf message going onto the wire as HTTP POST: '%s'",
                                header.getMessageId(),
                                trace));
                    }
                }


                InputStream streamIs;

                try {
                    if (msg.isProtobufMsg()) {
                        // Protobuf messages are sent as the serialized message header followed by
                        // the body stream.
                        streamIs =
                            new SequenceInputStream(
                                smHeaderSerializer.getAsInputStream(msg.getServerMessageHeaderPB()),
                                msg.getStream());
                    } else {
                        streamIs = msg.getStream();
                    }
                } catch (IOException e) {
                    handleIOException(header, e, future);
                    return;
                }

                ByteArrayInputStream headerStream = null;
                SequenceInputStream sis = null;
                try {
                    try (
                        MeterTrackedInputStream mis =
                            new MeterTrackedInputStream(streamIs, outgoingMeter, true)
                    ) {

                        HttpPost httpPost = buildHttpPost(remoteMessagingAddr);

                        //the encoded protocol header is sent ahead of the message stream
                        byte[] headerBytes = headerToBytes(header);

                        // The protocol header bytes are metered here; the body bytes are metered
                        // by MeterTrackedInputStream as they are read.
                        outgoingMeter.mark(headerBytes.length);

                        headerStream = new ByteArrayInputStream(headerBytes);

                        // The encoded protocol header is sent before the message body, so the
                        // receiver can decode it first and decide how to read the rest.
                        sis = new SequenceInputStream(headerStream, mis);

                        //add the header/cf pair to the ack manager
                        factory.addPendingAck(header.getMessageId(), future, header.getOpCode());

                        httpPost.setEntity(new InputStreamEntity(sis));

                        response = factory.getHttpClient().execute(httpPost, context);

                        int responseCode = response.getStatusLine().getStatusCode();

                        if (responseCode != 200) {
                            String responseMessage = response.getStatusLine().getReasonPhrase();
                            String errorMsg = String.format(
                                "[%s]: Remote system %s returned code '%d' with message '%s'",
                                factory.getLocalSystemId(),
                                remoteHttpUrl,
                                responseCode,
                                responseMessage);

                            // A non-200 response completes the future here, so its pending-ack
                            // entry is removed to keep a later, unrelated completion from being
                            // attempted on it.
                            factory.removePendingAck(header.getMessageId());

                            maybeLogError(methodName, errorMsg, null);

                            future.completeExceptionally(new LocalException(errorMsg,
                                ErrorCodes.REMOTE_HTTP_RESPONSE_ERROR));
                        } else {
                            HttpEntity entity = response.getEntity();
                            if (entity == null) {
                                throw new IOException("Response entity object was null, ACK cannot be retrieved");
                            }
                            is = response.getEntity().getContent();
                        }

                        if (getLogger().isDebugEnabled()) {
                            getLogger().debug(methodName,
                                String.format("Message[%d] HTTP POST success. Message size=%d bytes.",
                                    header.getMessageId(),
                                    mis.getCount()));
                        }
                    }
                } catch (SocketTimeoutException e) {
                    String errMsg = String.format("Message[%d] Socket timeout occurred while waiting for " +
                            "ACK while sending to %s, header=[%s]",
                        header.getMessageId(),
                        header.getTargetAddress(),
                        ProtocolLogger.printHeader(header));

                    future.completeExceptionally(new LocalException(errMsg, ErrorCodes.ACK_NOT_RECEIVED));
                } catch (IOException e) {
                    handleIOException(header, e, future);
                } finally {
                    IOUtils.closeQuietly(sis);
                    IOUtils.closeQuietly(headerStream);
                }

                // Only opcode 3 sends expect a response header in the body.
                if (is != null && 3 == header.getOpCode()) {

                    // The response body starts with the remote's response header.

                    ProtocolHeader responseHeader;

                    try {
                        // The remote answers an opcode 3 POST with its response header at the
                        // start of the body. That header is routed by its own opcode through
                        // messageHandlers, for example to the ack or error handler, which
                        // completes the pending-ack future.
                        responseHeader = ProtocolHeader.decode(is);
                    } catch (LocalException lex) {
                        WebSocketConnection.this.maybeLogError(methodName,
                            String.format("Could not decode response header, original message header=[%s]",
                                ProtocolLogger.printHeader(header)),
                            lex);
                        envelope.getFuture().completeExceptionally(lex);
                        return;
                    }

                    if (responseHeader != null) {
                        ProtocolHandler handler = getMessageHandler(responseHeader.getOpCode());

                        if (logger.isTraceEnabled()) {
                            logger.trace(methodName,
                                String.format("Message[%d] Received ACK for HTTP POST message, response header=[%s]",
                                    responseHeader.getMessageId(),
                                    ProtocolLogger.printHeader(responseHeader)));
                        }
                        handler.handleMessage(responseHeader, WebSocketConnection.this);
                    }
                    IOUtils.closeQuietly(is);
                }
            } finally {
                if (response != null) {
                    try {
                        HttpEntity entity = response.getEntity();

                        //Make sure the full input stream is read so the
                        //HTTP connection can be released and reused.
                        if (entity != null && entity.isStreaming()) {
                            InputStream entityContent = entity.getContent();

                            if (entityContent != null) {
                                entityContent.transferTo(OutputStream.nullOutputStream());
                            }
                        }

                        response.close();
                    } catch (IOException ignore) {
                    }
                }
                if (outgoingSendSemaphore.availablePermits() == 0 && logger.isDebugEnabled()) {
                    logger.debug(methodName, String.format("A send thread is now available, most recent message was %s",
                        ProtocolLogger.printHeader(header)));
                }

                //release a send permit, which can allow a pending thread to resume
                releaseOutgoingSendCapacity();

                if (logger.isTraceEnabled()) {
                    long sendTime = sendStartTime.until(Instant.now(), ChronoUnit.MILLIS);
                    logger.trace(methodName,
                        String.format("Message[%d] POST operation complete, processing time: %d ms",
                            header.getMessageId(),
                            sendTime));
                }

                tpcSystem.unset();
            }
        }

        private byte[] headerToBytes(ProtocolHeader header) throws IOException {
            final byte[] headerBytes;
            try (
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos)
            ) {
                ProtocolHeader.encode(header, dos);
                headerBytes = bos.toByteArray();
            }
            return headerBytes;
        }

        private void handleIOException(ProtocolHeader header, IOException e, CompletableFuture<Void> future) {
            String errMsg = String.format("IOException thrown, error was %s, header=[%s]",
                    e.getMessage(),
                    ProtocolLogger.printHeader(header));
            maybeLogError(methodName,
                String.format("[%s] Message[%d] IOException thrown, error was %s, header=[%s]",
                    factory.getLocalSystemId(),
                    header.getMessageId(),
                    e.getMessage(),
                    ProtocolLogger.printHeader(header)),
                e);
            future.completeExceptionally(new LocalException(errMsg, e, ErrorCodes.LOCAL_IO_EXCEPTION));
        }
    }

    /**
     * A watcher run by the thread pool that does the actual HTTP GET operation for a message that needs to be
     * downloaded by this gateway. Performs a streaming download of the response content to the InputStream
     * that is passed directly to transport message and then to application.
     */
    private class RunDownload implements Runnable {
        private static final String NAME = "Metro-RunDownloadThread";
        private final ProtocolHeader header;
        private final Instant downloadStartTime = Instant.now();
        private final HttpClientContext context;

        public RunDownload(ProtocolHeader header) {
            this.header = header;
            this.context = HttpClientContext.create();
            this.context.setUserToken(factory.getLocalPrincipal());
        }

        public void run() {
            String methodName = "RunDownload.run";
            //Propagate the TPC system to the thread of execution - system logging attribute
            TPC.TPCUnset tpcSystem = TPC.setSystem("Gateway Network");

            // The download capacity is released exactly once: on hand-off to the application or on exit.
            AtomicBoolean capacityReleased = new AtomicBoolean(false);

            try {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(NAME,
                        String.format("Message[%d] Running HTTP GET against remote", header.getMessageId()));
                }

                HttpGet httpGet;
                try {
                    // The GET asks the remote for the waiting message by its id, and includes this
                    // system's id.
                    httpGet = buildHttpGet(buildHttpGetParams(header.getMessageId(), remoteMessagingAddr));
                } catch (URISyntaxException e) {
                    getLogger().error(NAME, "A URI could not be created:", e);
                    return;
                }

                CloseableHttpResponse response = factory.getHttpClient().execute(httpGet, context);

                boolean handedOff = false;
                InputStream is = null;
                MeterTrackedInputStream mis = null;
                try {
                    int responseCode = response.getStatusLine().getStatusCode();

                    // A non-200 response returns without an ack, and the finally blocks drain the
                    // response and release the permit.
                    if (responseCode != 200) {
                        maybeLogError(NAME, String.format("Received HTTP response %d-%s from %s",
                            responseCode,
                            response.getStatusLine().getReasonPhrase(),
                            header.getSenderId()), null);
                        return;
                    }

                    HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        throw new IOException("Response entity object was null, message cannot be " +
                            "downloaded");
                    }

                    is = entity.getContent();
                    mis = new MeterTrackedInputStream(is, incomingMeter, true);

                    TransportMessage transportMsg;

                    if (ProtocolHeader.isBitSet(header.getFlags(), 1)) {
                        transportMsg = TransportMessage.createProtobufFromStream(mis);
                    } else if (allowJavaSerialization) {
                        transportMsg = TransportMessage.createFrom(mis);
                    } else {
                        LocalException le = new LocalException(String.format(
                            "Message[%d] is Java-serialized, but Java serialization is disabled on this gateway",
                            header.getMessageId()), ErrorCodes.GENERAL_PROTOCOL_EXCEPTION);
                        maybeLogError(NAME, le.getMessage(), le, false);
                        // A refused Java-serialized message is reported to the remote with an
                        // error ack, so the sender's future fails instead of waiting.
                        sendErrorAck(le, header.getMessageId());
                        return;
                    }

                    setSecurityContextInfo();

                    if (logger.isTraceEnabled()) {
                        logger.trace(NAME,
                            String.format("Message[%d] HTTP GET success. " +
                                    "Message size=%d bytes." +
                                    " Message is now being forwarded, header=[%s]",
                                    header.getMessageId(), mis.getCount(),
                                    ProtocolLogger.printHeader(header)));
                    }

                    CompletableFuture<Void> receiveFuture;
                    try {
                        receiveFuture = forward(header.getMessageId(), header.getTargetAddress(), transportMsg);
                    } catch (Exception e) {
                        maybeLogError(NAME,
                            String.format("Message[%d] Exception occurred as message was being forwarded",
                                header.getMessageId()),
                            e,
                            true);
                        // Send back to remote that a failure occurred here.
                        sendErrorAck(e, header.getMessageId());
                        return;
                    }

                    // Once handedOff is true, the finally below no longer drains or closes the
                    // response. Ownership of the response, stream and meter passes to
                    // completeDownload, which runs when the application future completes.
                    handedOff = true;
                    final CloseableHttpResponse fResponse = response;
                    final InputStream fIs = is;
                    final MeterTrackedInputStream fMis = mis;
                    // The download permit is released at hand-off, not when the application
                    // finishes. A slow application handler therefore does not hold one of the
                    // outgoingDownloadThreadLimit download slots; the application's own future is
                    // bounded separately by the 600 second timeout.
                    releaseCapacityOnce(capacityReleased);
                    receiveFuture
                        .orTimeout(600, TimeUnit.SECONDS)
                        .whenCompleteAsync((v, ex) -> completeDownload(fResponse, fIs, fMis, ex),
                            dataChannelDownloadExecutor);
                } finally {
                    if (!handedOff) {
                        drainAndClose(response, is, mis);
                    }
                }
            } catch (SocketTimeoutException e) {
                String errMsg = String.format("Message[%d] Socket timeout occurred while downloading message from %s, header=[%s]",
                    header.getMessageId(),
                    header.getTargetAddress(),
                    ProtocolLogger.printHeader(header));
                maybeLogError(methodName, errMsg, e);
            } catch (IOException e) {
                String errMsg = String.format("[%s] Message[%d] IOException thrown, error was %s, header=[%s]",
                    factory.getLocalSystemId(),
                    header.getMessageId(),
                    e.getMessage(),
                    ProtocolLogger.printHeader(header));
                maybeLogError(methodName, errMsg, e);
            } catch (Exception e) {
                maybeLogError(methodName, String.format("Message[%d] Unexpected error during download", header.getMessageId()), e);
            } finally {
                // This runs on every exit path, including early returns for a bad URI, a non-200
                // response or a refused Java message. The compareAndSet in releaseCapacityOnce
                // makes this a no-op when the hand-off already released the permit.
                releaseCapacityOnce(capacityReleased);
                if (getLogger().isTraceEnabled()) {
                    long downloadMillis = downloadStartTime.until(Instant.now(), ChronoUnit.MILLIS);
                    getLogger().trace(NAME,
                        String.format("Message[%d] GET operation complete, processing time: %d ms",
                            header.getMessageId(),
                            downloadMillis));
                }

                tpcSystem.unset();
            }
        }

        /**
         * Runs on the download executor once the application handler completes. On success, sends the
         * normal ACK; on exception, responds with the appropriate ERROR ACK. Drains and closes the
         * response and stream.
         */
        private void completeDownload(CloseableHttpResponse response, InputStream is,
                                      MeterTrackedInputStream mis, Throwable ex) {
            try {
                if (ex == null) {
                    sendAck(header.getMessageId(), header.getSenderId(), false);
                } else {
                    Throwable cause = unwrapFutureCause(ex);
                    maybeLogError(NAME,
                        String.format("Message[%d] Exception occurred in the local system",
                            header.getMessageId()),
                        cause,
                        true);
                    sendErrorAck(toException(cause), header.getMessageId());
                }
            } finally {
                drainAndClose(response, is, mis);
            }
        }

        /**
         * Drains any remaining response bytes before closing the stream and response. Gracefully
         * closing the underlying stream back to the connection manager enables keep-alive.
         */
        private void drainAndClose(CloseableHttpResponse response, InputStream is,
                                   MeterTrackedInputStream mis) {
            try {
                HttpEntity drainEntity = response.getEntity();

                //drain the already opened stream, or open the entity content if none was opened
                if (drainEntity != null && drainEntity.isStreaming()) {
                    // An already opened stream is drained rather than opening the entity again.
                    InputStream drainStream = (is != null) ? is : drainEntity.getContent();

                    if (drainStream != null) {
                        drainStream.transferTo(OutputStream.nullOutputStream());
                    }
                }
            } catch (IOException ignore) {
                return;
            } finally {
                IOUtils.closeQuietly(mis);
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(response);
            }
        }

        /**
         * Releases the outgoing download capacity exactly once per RunDownload.
         */
        private void releaseCapacityOnce(AtomicBoolean released) {
            // compareAndSet guarantees a single release even though both the hand-off and the
            // outer finally call this, so the semaphore never gains more than
            // outgoingDownloadThreadLimit permits.
            if (released.compareAndSet(false, true)) {
                releaseOutgoingDownloadCapacity();
            }
        }

        /**
         * Builds the GET URI using the supplied params.
         *
         * @param msgId     the id of the message to download
         * @param remoteUrl the server address minus the request
         * @return a URI for the entire HTTP GET request
         */
        private URI buildHttpGetParams(final short msgId, final String remoteUrl) throws URISyntaxException {
            URIBuilder builder = new URIBuilder(remoteUrl);
            builder.addParameter("id", Short.toString(msgId));
            builder.addParameter("connectionId", factory.getLocalSystemId());

            return builder.build();
        }
    }

    /**
     * A task that sends pings and checks their responses, or reconnects an outgoing connection whose
     * web socket is closed. It is scheduled repeatedly by the factory's ping executor or by the
     * redundancy ping executor.
     */
    private class PingWebSocket implements Runnable {
        private static final String NAME = "Metro-PingWebSocket";

        /**
         * Implements the Runnable.run() method to execute pings. Note that this method does not throw any
         * exceptions.
         */
        public void run() {

            // The mode is fixed per connection once the remote advertises ping/pong during
            // establishSession.
            if (jettyPingPong) {
                executePing();
            } else {
                executeLegacyPing();
            }
        }

        /**
         * Sends a ping to the remote receiver and waits for a pong (for backward compatibility with
         * older gateways).
         */
        private void executeLegacyPing() {
            try {
                //if the web socket session is open
                if (webSocketOpen()) {
                    short messageId = factory.getNextMessageId();

                    byte flags = (byte) 0;

                    //when there is no remote UUID, use the flag to indicate that the port/URL contains a UUID
                    if (getOutgoingRemoteUUID().isEmpty()) {
                        flags = (byte) 1;
                    }

                    ProtocolHeader header =
                        new ProtocolHeader().setMessageId(messageId)
                                            .setOpCode(2) //ping
                                            .setSubCode(getSessionId())
                                            .setFlags(flags)
                                            .setSenderId(factory.getLocalSystemId())
                                            .setTargetAddress("")
                                            .setSenderURL(getLocalURL());

                    //wait for the ack from the remote system
                    CompletableFuture<?> pingFuture = sendControlMsg(header, true);

                    //wait for the number of milliseconds specified by pingTimeoutMillis
                    //and check the result
                    pingFuture.orTimeout(pingTimeoutMillis, TimeUnit.MILLISECONDS)
                              .whenComplete((voidResult, throwable) -> {
                                  //check if the future completed exceptionally;
                                  //a TimeoutException will be thrown by orTimeout()/get()
                                  //if an ack is not received within pingTimeoutMillis
                                  if (throwable != null) {
                                      if (throwable instanceof TimeoutException) {
                                          Optional<String> msg = Optional.ofNullable(throwable.getMessage());
                                          logger.trace(NAME,
                                              "Ping timed out: " + msg.orElse("no other information available"));

                                          pingFailed();
                                      } else {
                                          logger.trace(NAME,
                                              String.format("Websocket mode: Exception occurred when trying to " +
                                                      "run ping against %s",
                                                  remoteHttpUrl),
                                              throwable);

                                          pingFailed();
                                      }
                                  } else {
                                      pingSuccess();
                                  }
                              });
                } else {
                    //the web socket is closed, and this is the client so establish a new outgoing connection
                    if (receiver != null && !isIncoming) {
                        //close the web socket session in case it exists
                        //but the connection is not usable
                        closeWebSocket("Calling outgoingConnect() to establish a web socket connection");
                        outgoingConnect(remoteWebSocketAddr);
                    }
                }
            } catch (Exception e) {
                maybeLogError(NAME, "Exception thrown: " + e.getMessage(), e);
            }
        }

        /**
         * Sends a ping to the remote websocket session (intended for web socket-to-web socket connections).
         */
        private void executePing() {
            try {
                //if the web socket session is open
                if (webSocketOpen()) {
                    short messageId = factory.getNextMessageId();

                    byte flags = (byte) 0;

                    ProtocolHeader header =
                        new ProtocolHeader().setMessageId(messageId)
                                            .setOpCode(2) //ping
                                            .setSubCode(getSessionId())
                                            .setFlags(flags);

                    ByteBuffer byteBuffer = ProtocolHeader.encodeToByteBuffer(header);

                    //wait for the ack from the remote system
                    CompletableFuture<?> pingFuture = new CompletableFuture<>();
                    // The pong is matched to this ping through the pending-ack table using the
                    // message id carried in the ping payload.
                    factory.addPendingAck(header.getMessageId(), pingFuture, header.getOpCode());

                    getOutgoingMeter().mark(getCachedHeaderSize(header));
                    // A failed ping write is only logged; the timeout below still counts it as a
                    // missed ping.
                    session.sendPing(byteBuffer, Callback.from(
                        () -> {
                            if (logger.isDebugEnabled()) {
                                logger.debug("session.sendPing", "Message [%d]: sendPing dispatch success".formatted(header.getMessageId()));
                            }
                        },
                        t -> logger.error("session.sendPing", "Message [%d]: Exception thrown: ".formatted(header.getMessageId()), t)));
                    //wait for the number of milliseconds specified by pingTimeoutMillis
                    //and check the result
                    pingFuture.orTimeout(pingTimeoutMillis, TimeUnit.MILLISECONDS)
                              .whenComplete((voidResult, throwable) -> {
                                  //check if the future completed exceptionally;
                                  //a TimeoutException will be thrown by orTimeout()/get()
                                  //if an ack is not received within pingTimeoutMillis
                                  if (throwable != null) {
                                      if (throwable instanceof TimeoutException) {
                                          Optional<String> msg = Optional.ofNullable(throwable.getMessage());
                                          logger.debug(NAME,
                                              "Message [%d]: Ping timed out: ".formatted(header.getMessageId()) + msg.orElse("no other information available"));
                                          pingFailed();
                                      } else {
                                          logger.debug(NAME,
                                              "Message[%d]: Exception occurred when trying to run ping against %s".formatted(header.getMessageId(),
                                                  remoteHttpUrl),
                                              throwable);
                                          pingFailed();
                                      }
                                  } else {
                                      pingSuccess();
                                  }
                              });
                } else {
                    //the web socket is closed, and this is the client so establish a new outgoing connection
                    if (receiver != null && !isIncoming) {
                        //close the web socket session in case it exists
                        //but the connection is not usable
                        closeWebSocket("Calling outgoingConnect() to establish a web socket connection");
                        outgoingConnect(remoteWebSocketAddr);
                    }
                }
            } catch (Exception e) {
                maybeLogError(NAME, "Exception thrown: " + e.getMessage(), e);
            }
        }

        /**
         * Updates the connection status when a ping/pong is successful
         */
        private void pingSuccess() {
            missedPings.set(0);

            //if the connection was previously faulted or shutdown,
            //change its status to running
            if (getStatus() != ConnectStatus.Running) {
                setStatus(ConnectStatus.Running, "Ping to remote machine was successful");

                notifyConnectionEvent(new ConnectionEvent(WebSocketConnection.this,
                    ConnectStatus.Running,
                    "Web socket connection is running"));

                //reset the error received
                lastConnectError = null;
            }

            // if it's the client and the session id has changed but the ping is successful, log the new session id.
            if (!isIncoming && sessionIdChanged()) {

                int theSessionId = getSessionId();
                logger.info("pingSuccess", String.format(String.format("Session id now set to [%d]", theSessionId)));

                resetChangedSessionIdFlag();
            }
        }

        /**
         * Updates the connection status, resets the number of missed pings to zero,
         * and force closes the web socket when a ping attempt is unsuccessful.
         */
        private void pingFailed() {
            int currentMissedPings = missedPings.incrementAndGet();

            //if more than pingMaxMissed consecutive pings have failed, set the
            //gateway connection status to "faulted"
            if (currentMissedPings > pingMaxMissed) {
                // Only a Running connection moves to Faulted and notifies listeners, so a
                // connection that is already faulted or still connecting produces no duplicate
                // event.
                if (getStatus() == ConnectStatus.Running) {
                    String msg = String.format("Remote connection has missed %d pings, the web " +
                        "socket connection status is being set to faulted", currentMissedPings);

                    setStatus(ConnectStatus.Faulted, msg);

                    notifyConnectionEvent(new ConnectionEvent(WebSocketConnection.this, getStatus(), msg));
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("pingFailed",
                        String.format("%d pings have been missed, calling closeWebSocket() for %s",
                            pingMaxMissed,
                            factory.getLocalSystemId()));
                }

                closeWebSocket("Ping failed");

                //reinitialize the failed ping attempts counter
                missedPings.set(0);
            }
        }

        /**
         * Opens a client-side WebSocket session to the server side of the remote system.
         */
        private void outgoingConnect(String websocketAddr) {

            String methodName = "outgoingConnect";

            if (logger.isDebugEnabled()) {
                logger.debug(methodName,
                    String.format("Establishing a web socket session to %s", websocketAddr),
                    null);
            }

            String serialization = "protobuf";

            // The client endpoint is created once and reused across reconnects; closeWebSocket
            // clears it, so the next attempt builds a new one.
            if (outgoingWebSocket == null) {
                //create a client-side web socket
                outgoingWebSocket =
                    new MetroWebSocket(factory,
                        connectionId,
                        remoteHttpUrl,
                        Direction.Outgoing,
                        useSsl,
                        serialization,
                        null);
            }
            URI uri = null;

            String urlEncodedSystemId = URLEncoder.encode(factory.getLocalSystemId(), StandardCharsets.UTF_8);

            boolean success = false;
            try {
                String uriStr = websocketAddr + "/ws-control-servlet";

                // The local system id is URL-encoded because system names may contain characters
                // that are not valid in a query string.
                uriStr += String.format(
                    "?name=%s&uuid=%s&serializer=%s&url=%s&pingpong=true",
                    urlEncodedSystemId, getLocalUUID(),
                    serialization, factory.getLocalURL(useSsl));

                uri = new URI(uriStr);

                success = establishSession(uri);
            } catch (URISyntaxException e) {
                maybeLogError(methodName, "Could not create URI", e);
            }

            //if the session could not be established, update the status
            if (!success && getStatus() != ConnectStatus.Faulted && getStatus() != ConnectStatus.Shutdown) {
                setStatus(ConnectStatus.Faulted, "outgoingConnect(): web socket connection could not be established");

                notifyConnectionEvent(new ConnectionEvent(WebSocketConnection.this,
                    getStatus(),
                    "Web socket connection cannot be made"));
            }

        }
    }

}
