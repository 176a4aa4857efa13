package com.garvozo.metro.impl.protocol.websocket;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RemoteSystemIdUUID;
import com.garvozo.metro.api.ex.LocalException;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactory;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.impl.protocol.ProtocolHandler;
import com.garvozo.metro.impl.protocol.ProtocolHeader;
import com.garvozo.metro.impl.protocol.ProtocolLogger;
import com.garvozo.metro.utils.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.exceptions.UpgradeException;

/**
 * One Jetty websocket endpoint. It is bound to a WebSocketConnection that it creates (incoming) or
 * looks up (outgoing), and it forwards frames to that connection.
 */
public class MetroWebSocket implements Session.Listener.AutoDemanding {

    private static final String PARAM_REMOTE_CONNECTION_ID = "remoteConnectionId";

    private static final String ON_CONNECT = "onConnect";
    private static final String ON_MESSAGE = "onMessage";
    private static final String ON_INTERNAL_MESSAGE = "onInternalMessage";
    private static final String ON_CLOSE = "onClose";
    private static final String ON_ERROR = "onError";
    private static final String ON_PING = "onPing";
    private static final String ON_PONG = "onPong";

    private final WebSocketFactory factory;
    private WebSocketConnection connection;
    private final RemoteSystemId remoteServerId;
    private final URL remoteSystemURL;
    private final ProtocolLogger logger;
    private final Connection.Direction direction;
    /**
     * 100 is the "not yet assigned" value. The first op code 2 reply replaces it with the remote
     * session id.
     */
    private int sessionId = 100;
    private final Object markClosedLock = new Object();
    private boolean isClosed = false;
    private int oldSessionId;
    private final boolean isSsl;
    private final String serializer;
    private final List<X509Certificate> remoteCertificates;
    private boolean jettyPingPong;

    public MetroWebSocket(WebSocketFactory factory,
                          RemoteSystemId remoteSystemId,
                          URL remoteSystemURL,
                          Connection.Direction direction,
                          boolean isSsl,
                          String serializer,
                          X509Certificate[] remoteCertificates) {
        this.factory = factory;
        this.remoteServerId = remoteSystemId;
        this.remoteSystemURL = remoteSystemURL;
        this.direction = direction;
        this.isSsl = isSsl;
        this.serializer = serializer;
        // The certificate array is copied into an immutable list; null stays null.
        this.remoteCertificates = (remoteCertificates == null ? null : List.of(remoteCertificates));

        var localSystemId = factory.getLocalSystemId();
        var isReceiver = (direction == Connection.Direction.Incoming);
        logger = new ProtocolLogger("metro.Transports.Websocket." + getClass().getSimpleName(), localSystemId,
                remoteServerId, isReceiver);
        logger.setRemoteName(remoteServerId.getSystemName());
    }

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    @Override
    public void onWebSocketOpen(Session session) {

        // Will be set to true during the shutdown phase of the connection factory. No new connections will be created.
        if (factory.isShutdown()) {
            // We have to close the web socket session so clients connecting will get a message telling them that the remote server is
            // simply not available for connections - and ideally they should retry. As far as I know a websocket connection cannot simply be rejected so that
            // it is exclusively an 'application' level rejection (like we do with Metro handshaking).
            String msg = "The connection factory is being shut down, new websocket connections cannot be created at this time";
            logger.info(ON_CONNECT, msg);
            // 1001: going away
            session.close(1001, msg, Callback.NOOP);
            return;
        }

        try {
            if (direction != Connection.Direction.Outgoing) {
                logger.debug(ON_CONNECT, "Incoming websocket connection attempt is being made");

                // When the web socket is opened and represents a new remote connection, verify that the
                // host(s) are using the same SSL protocols. If not, force the socket to close. This will put the
                // client in a reconnect loop.
                boolean useSSL = Boolean.parseBoolean(factory.getFactorySettings().getProperty("webserver.use.ssl",
                        "false"));

                String remoteProtocol = remoteSystemURL.getProtocol();
                URL localURL = factory.getLocalURL(useSSL);
                String localProtocol = localURL.getProtocol();

                // The mismatch is only enforced when local SSL is enabled; a plain local server
                // accepts either scheme.
                if (useSSL && !localProtocol.equals(remoteProtocol)) {
                    String msg = String.format("Web socket is reporting incompatible HTTP SSL protocols! " +
                                    "Local URL='%s', remote URL='%s'. Both machines must use the same SSL protocol.",
                            localURL, remoteSystemURL);
                    logger.debug(ON_CONNECT, msg, null);

                    // 1002: protocol error
                    session.close(1002, "Incompatible SSL protocol", Callback.NOOP);
                    return;
                }

                // Create incoming connection matching these settings
                Properties connectProps = new Properties();
                connectProps.setProperty("remote.system.id",
                        remoteServerId.getSystemName());
                connectProps.setProperty("remote.url", remoteSystemURL.toString());

                // always true as we can only receive connections through the web socket protocol
                connectProps.setProperty("isReceiver", "true");
                connectProps.setProperty("serializer", serializer);
                if (remoteServerId instanceof RemoteSystemIdUUID) {
                    // With EAM, the remote system has already generated three UUIDs for us to use. We do not need
                    // to generate them and exchange future messages. Go ahead and set them.
                    connectProps.setProperty("remoteUUID",
                            ((RemoteSystemIdUUID) remoteServerId).id);
                }

                // this may change in the future, but it is also possible that in production,
                // an incoming connection may speed up the process of restoring a gateway
                // when the gateway is started but not unpaused
                connectProps.setProperty("remote.datachannel.enabled", "false");
                connectProps.setProperty("webserver.use.ssl", Boolean.toString(isSsl));
                // Every websocket factory in the registry is consulted, so a system already
                // connected through another factory is rejected too.
                boolean isDuplicate = false;
                final Collection<ConnectionFactory> factories = ConnectionFactoryRegistry.get().getFactories();
                for (ConnectionFactory connectionFactory : factories) {
                    if (!(connectionFactory instanceof WebSocketFactory)) {
                        continue;
                    }
                    isDuplicate = ((WebSocketFactory) connectionFactory).isDuplicate(remoteServerId);
                    if (isDuplicate) {
                        break;
                    }
                }

                if (isDuplicate) {
                    String msg = String.format("A connection with system name or id '%s' already exists on the GatewayNetwork! " +
                            "The new connection from %s has been rejected", remoteServerId.getSystemName(), remoteSystemURL);
                    // 1008: policy violation
                    session.close(1008, "Duplicate connection", Callback.NOOP);
                    // The exception is thrown after the close so that the catch below logs it.
                    // That handler then calls close again with 1011.
                    throw new Exception(msg);
                }

                Optional<WebSocketConnection> optConnection = factory.getIncomingConnection(remoteServerId);

                if (optConnection.isPresent()) {
                    connection = optConnection.get();
                    // An earlier incoming connection from the same remote is torn down first, so
                    // the createConnection below does not collide with it.
                    factory.destroyConnection(remoteServerId, "Remote is reconnecting");
                }
                
                connection = (WebSocketConnection) factory.createConnection(connectProps);
                connection.setSSLCertificates(remoteCertificates);
                connection.registerIncomingWebSocket(this);
                connection.setJettyPingPong(jettyPingPong);
            } else {
                // For outgoing connections, get a reference to the existing connection so we can set
                // local state with it
                connection = factory.getOutgoingConnection(remoteServerId).orElseThrow();
                // Outgoing sockets adopt the connection's session id so a reconnect does not take
                // the first op code 2 reply as a new session.
                this.sessionId = connection.getSessionId();
            }
            connection.setSession(session);

            // Send out our local id so the remote system can update its sender tracking
            if (direction == Connection.Direction.Incoming) {
                if (!StringUtils.isBlank(remoteServerId.getSystemName())) {
                    connection.updateRemoteSystemName(remoteServerId.getSystemName());
                }
                String urlEncodedLocalId = URLEncoder.encode(factory.getLocalSystemId(), StandardCharsets.UTF_8);

                if (jettyPingPong) {
                    session.sendText(String.format("%s=%s", PARAM_REMOTE_CONNECTION_ID, urlEncodedLocalId), Callback.NOOP);
                } else {
                    Callback.Completable fut = new Callback.Completable();
                    session.sendText(String.format("%s=%s", PARAM_REMOTE_CONNECTION_ID, urlEncodedLocalId), fut);
                    // Waits up to 30 seconds for the id to be sent. A timeout throws into the
                    // catch below, which closes the session with 1011.
                    fut.get(30, TimeUnit.SECONDS);
                }
            }

        } catch (Exception e) {
            String msg = String.format("Could not create new web socket for '%s' at %s: %s", remoteServerId,
                    remoteSystemURL, e.getMessage());
            logRepeatingError(ON_CONNECT, msg, e);
            if (session != null)
                // 1011: server error
                session.close(1011, "Exception occurred", Callback.NOOP);
        }
    }

    public void setJettyPingPong(boolean usePingPong) {
        this.jettyPingPong = usePingPong;
    }

    @Override
    public void onWebSocketPing(ByteBuffer payload) {
        ProtocolHeader header;
        try {
            header = ProtocolHeader.decodeByteBuffer(payload);
        } catch (LocalException e) {
            logRepeatingError(ON_PING, "Exception thrown when trying to decode PING header received from web socket",
                    e);
            return;
        }

        logger.debug("onWebSocketPing", "[%d] PING received".formatted(header.getMessageId()));
        // Assumes onWebSocketOpen has set the connection; a ping before that point would throw
        // NullPointerException.
        connection.handlePing(header);
    }

    @Override
    public void onWebSocketPong(ByteBuffer payload) {
        ProtocolHeader header;
        try {
            header = ProtocolHeader.decodeByteBuffer(payload);
        } catch (LocalException e) {
            logRepeatingError(ON_PONG, "Exception thrown when trying to decode PONG header received from web socket",
                    e);
            return;
        }

        logger.debug(ON_PONG, "[%d] PONG received".formatted(header.getMessageId()));
        connection.handlePong(header);
    }


    @Override
    public void onWebSocketClose(int statusCode, String reason) {

        logger.debug(ON_CLOSE, String.format("Websocket closed, statusCode=%d, reason=%s", statusCode, reason));

        // The lock only guards the read of isClosed. A socket marked closed by markClosed ignores
        // this close callback, so the replaced connection is not faulted.
        synchronized (markClosedLock) {
            if (isClosed) {
                logger.debug(ON_CLOSE, String.format("[%d] Web socket was already closed. No other action will be taken.", oldSessionId));
                return;
            }
        }

        if (direction == Connection.Direction.Incoming) {
            // Reject code (1008: policy violation)
            if (statusCode == 1008) {
                // Don't do anything additional since the remote server closed the socket for a good reason.
                // Note: this is only going to happen with the 'old' system since the problem was occurring with duplicate
                //       connections without UUIDs.
                return;
            }

            // TODO: How to handle this case. Certainly if it happens repeatedly, then we may need to actually destroy and
            //  reset up the connection - pending research into the various reasons this can happen
            if (connection != null) {
                String msg = String.format("onClose has been called on web socket:%s", reason);
                connection.setStatus(ConnectionEvent.ConnectStatus.Faulted, msg);

                connection.notifyConnectionEvent(new ConnectionEvent(connection, ConnectionEvent.ConnectStatus.Faulted, msg));
                logRepeatingError(ON_CLOSE, String.format("Connection %s has been set to Faulted:%s", remoteServerId, reason));
                connection.reportError(msg);
            }
        } else {
            String msg;
            if (statusCode == 1008) {
                msg = String.format("Remote server rejected web socket: %s", reason);
            } else {
                msg = String.format("Remote server forcibly closed the web socket: %s", reason);
            }

            logRepeatingError(ON_CLOSE, msg);
            if (connection != null) {
                //notify the downstream that the connection entered a faulted state
                if (connection.getStatus() != ConnectionEvent.ConnectStatus.Faulted) {
                    connection.setStatus(ConnectionEvent.ConnectStatus.Faulted, msg);
                    connection.notifyConnectionEvent(new ConnectionEvent(connection, ConnectionEvent.ConnectStatus.Faulted, msg));
                }
                connection.reportError(msg);
            }
        }
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        String requestUri = null;
        int responseCode = -1;
        String msg = (cause == null ? "unknown" : cause.getMessage());

        if (cause instanceof UpgradeException ex) {
            responseCode = ex.getResponseStatusCode();
            requestUri = ex.getRequestURI().toString();
        }

        // Some exceptions carry no message, so the exception's toString is used instead.
        if (msg == null) {
            msg = cause.toString();
        }

        if (responseCode > 0) {
            logger.debug(ON_ERROR,
                    String.format("Web socket is reporting an error: responseCode=%d, requestURI=%s, message=%s", responseCode,
                            requestUri, msg));
        } else {
            logger.debug(ON_ERROR, String.format("Web socket is reporting an error. Local system cannot connect " +
                    "to remote system '%s', message=%s", remoteSystemURL, msg));
        }

    }

    @Override
    public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
        try {
            ProtocolHeader header = ProtocolHeader.decodeByteBuffer(payload);
            int opCode = (int) header.getOpCode();

            if (logger.isTraceEnabled()) {
                String trace = ProtocolLogger.printHeader(header);
                logger.trace(ON_MESSAGE, String.format("Message[%d] %s", header.getMessageId(), trace));
            }
            if (connection == null) {
                logger.trace(ON_MESSAGE, "Connection object was not set. Check security settings to see if " +
                        "connection cannot be registered due to insufficient security privileges", null);
            } else {
                ProtocolHandler handler = connection.getMessageHandler(opCode);
                if (handler == null) {
                    String trace = ProtocolLogger.printHeader(header);
                    logRepeatingError(ON_MESSAGE, String.format("No protocol message handler registered: [%s]", trace));
                } else {
                    // Meter for the total incoming bytes
                    connection.getIncomingMeter().mark(ProtocolHeader.getSizeAsBytes(header));

                    if (logger.isTraceEnabled() && (opCode == 1) && connection.isIncoming()) {
                        logger.trace(ON_MESSAGE, String.format("Message[%d] Received download ACK over web socket, " +
                                "responseHeader=%s", header.getMessageId(), ProtocolLogger.printHeader(header)));
                    }

                    handler.handleMessage(header, connection);

                    // The remote socket sends back its sessionId during a successful connection.
                    if (opCode == 2 && sessionId == 100) {
                        sessionId = header.getSubCode();
                        logger.info(ON_MESSAGE, String.format("Session id now set to [%d]", sessionId));

                        // Is the connection already set up with a session id? A new session id will only
                        // occur after a connection has been refreshed/recreated. During startup, the connection
                        // not be set up at all at this point.
                        int connSessionId = this.connection.getSessionId();
                        // A connection already holding a real session id keeps it; only a fresh
                        // connection takes the new one.
                        if (connSessionId == 100) {
                            this.connection.setSessionId(sessionId);
                        }
                        this.connection.maybeStartPingExecutor();
                    }
                }
            }
        } catch (LocalException | IOException e) {
            // TODO: Does this error need to be returned back from the 'onMessage' handler so that the transport
            //  becomes stalled and the sender retries?
            logRepeatingError(ON_MESSAGE, "Exception thrown when trying to process header received from web socket", e);
        } finally {
            // The callback is succeeded even after a decode or handler failure, so Jetty keeps
            // delivering frames.
            callback.succeed();
        }
    }

    @Override
    public void onWebSocketText(String msg) {

        if (msg == null || msg.isEmpty()) {
            logRepeatingError(ON_INTERNAL_MESSAGE, "Could not process remote message, the message was empty");
            return;
        }

        // Expects exactly "name=value". A value that itself contains '=' has more than two parts
        // and is rejected as malformed.
        String[] elements = msg.split("=");

        if (elements.length != 2) {
            logRepeatingError(ON_INTERNAL_MESSAGE,
                    String.format("Could not process remote message %s, param was malformed", msg));
            return;
        }

        // We only have one param currently
        if (PARAM_REMOTE_CONNECTION_ID.equals(elements[0])) {
            String newRemoteId = elements[1];
            if (newRemoteId == null || newRemoteId.isEmpty()) {
                logRepeatingError(ON_INTERNAL_MESSAGE,
                        String.format("Could not process remote message %s, param value was not set", msg));
                return;
            }

            Optional<WebSocketConnection> senderOpt = factory.getOutgoingConnection(remoteServerId);
            if (senderOpt.isPresent()) {
                // The old id is read before updateOutgoingConnectionMeta so that the log can show
                // both the previous and the new value.
                String oldId = remoteServerId.id;
                factory.updateOutgoingConnectionMeta(remoteServerId, newRemoteId);
                logger.debug(ON_INTERNAL_MESSAGE, String.format("Connection has been updated from '%s' to '%s'", oldId, newRemoteId));
            }

        } else {
            logger.debug(ON_INTERNAL_MESSAGE, String.format("Could not process remote message %s, param is unknown", msg));
        }
    }

    /**
     * Called when this incoming socket is replaced. The old session id is kept so that the later
     * close callback can log which session it was.
     */
    public void markClosed(String reason, int oldSessionId) {
        synchronized (markClosedLock) {
            this.isClosed = true;
            this.oldSessionId = oldSessionId;
            logger.debug("markClosed",
                    String.format("[%d] Incoming web socket is being marked as closed. Reason='%s'",
                            oldSessionId, reason));
        }
    }

    private void logRepeatingError(String method, String message) {
        // Repeats of the same message are logged at ERROR at most once a minute and otherwise drop
        // to DEBUG, so a reconnect loop does not flood the log.
        LogUtil.logOncePerMinute(logger.getLogger(), Level.ERROR, Level.DEBUG, logger.logFormat(method, message));
    }

    private void logRepeatingError(String method, String message, Throwable e) {
        LogUtil.logOncePerMinute(logger.getLogger(), Level.ERROR, Level.DEBUG, logger.logFormat(method, message), e);
    }

}
