/*
 * HTTP side channel of the WebSocket transport. service first rejects plain HTTP when SSL is
 * required and rejects requests on an unexpected port; only then does it let HttpServlet route to
 * doGet or doPost. doGet removes a pending outgoing message by connection id and message id, then
 * streams it as the response body on a worker thread. doPost decodes a protocol header from the
 * request body and passes the rest of the body and the response stream to the sender's
 * WebSocketConnection. Both use async contexts so the response stays open after the container
 * thread returns. Pending messages and connections are all held by the shared WebSocketFactory.
 */
package com.garvozo.metro.impl.protocol.websocket.servlet;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.metro.SystemProps;
import com.garvozo.metro.api.ex.LocalException;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.common.TransportMessage;
import com.garvozo.metro.impl.protocol.ProtocolHeader;
import com.garvozo.metro.impl.protocol.ProtocolLogger;
import com.garvozo.metro.impl.protocol.websocket.PendingMessage;
import com.garvozo.metro.impl.protocol.websocket.WebSocketConnection;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.impl.protoserializers.ServerMessageHeaderSerializer;
import com.garvozo.metro.utils.IOUtils;
import com.garvozo.metro.utils.MeterTrackedInputStream;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class DataChannelServlet extends HttpServlet {
    public final static String SERVLET_NAME = "ws-datachannel-servlet";
    public static final String MESSAGING_URI = "/" + SERVLET_NAME;
    /**
     * Static, so one serializer is shared by every instance and request thread. It only turns the
     * protobuf server message header into an input stream.
     */
    private static final ServerMessageHeaderSerializer smHeaderSerializer = new ServerMessageHeaderSerializer();
    private final Logger logger;

    private final WebSocketFactory websocketFactory;
    /**
     * Kept in seconds and multiplied by 1000 for AsyncContext.setTimeout; a value of 30 gives
     * 30000 ms.
     */
    private final int asyncTimeout; //seconds

    public DataChannelServlet() {
        logger = LoggerFactory.getLogger("metro.Transports.Websocket.Servlet." + this.getClass().getSimpleName());
        asyncTimeout = SystemProps.DATA_CHANNEL_ASYNC_SERVLET_TIMEOUT.getValue();
        // The factory must be registered under this key before the servlet is constructed. Every
        // request path dereferences it, starting with service.
        websocketFactory = (WebSocketFactory) ConnectionFactoryRegistry.get().getFactory("com.ia.websocket.factory");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final String idStr = retrieveMsgId(req);
        final String reqConnectionId = retrieveConnectionId(req);
        if (reqConnectionId == null) {
            final String errMsg = String.format("%s parameter was not specified!", "connectionId");
            logger.error(errMsg);
            // A missing connectionId is answered with status 500, not 400.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errMsg);
        } else if (idStr != null) {
            // Non-numeric ids, or ids outside the short range such as "40000", throw
            // NumberFormatException out of doGet.
            final short id = Short.parseShort(idStr);
            // Popping removes the message, so a second GET for the same id falls into the
            // not-found branch below.
            Optional<PendingMessage> optional = websocketFactory.popPendingMessage(reqConnectionId, id);
            if (optional.isPresent()) {
                PendingMessage pending = optional.get();
                Optional<WebSocketConnection> receiverOpt = websocketFactory.getIncomingBySystemName(reqConnectionId);
                if (receiverOpt.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Data channel servlet error: connection id '%s' was not found on this server. The remote system may be trying to connect", reqConnectionId));
                    }
                    // The popped message's future is failed and an error status is returned.
                    final String errMsg = String.format("Connection id '%s' was not found on this server", reqConnectionId);
                    // The message is already out of the factory, so failing its future here is the
                    // only way its waiting sender learns the fetch failed.
                    pending.getFuture().completeExceptionally(new IOException(errMsg));
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errMsg);
                    return;
                }
                String connId = receiverOpt.get().getId().id;
                // The response stays open after doGet returns, so the worker thread can write it
                // and then call complete.
                AsyncContext asyncContext = req.startAsync(req, resp);
                asyncContext.setTimeout(1000L * asyncTimeout);

                //stream the response message on a separate thread
                websocketFactory.asyncRequest(() -> {
                    MDC.MDCCloseable mdc = null;
                    try {
                        // MDC is thread-local, so the connection id is set on the worker thread,
                        // not the request thread. It is closed in finally so the id does not stay
                        // on that thread.
                        mdc = MDC.putCloseable("gan-remote-connection-id", connId);
                        streamMessage(pending, asyncContext.getResponse().getOutputStream());
                    } catch (Exception e) {
                        logger.error("Exception thrown while streaming message", e);
                        pending.getFuture().completeExceptionally(e);
                    } finally {
                        //unmap it now. If streamMessage completes the future exceptionally,
                        //completion stages run on the same thread as and immediately after
                        //they are completed.
                        if (mdc != null) {
                            mdc.close();
                        }
                        // Completed in finally, so the response is closed after both successful
                        // and failed streaming. Unlike doPost, this call is not wrapped in
                        // completeQuietly.
                        asyncContext.complete();
                    }
                });
            } else {
                final String errMsg = String.format("No pending message was found with id '%d'", id);
                logger.warn(errMsg);
                if (logger.isDebugEnabled()) {
                    // Debug-only listing of what is pending for this connection, to show which ids
                    // were available.
                    final List<PendingMessage> pendingMessages = websocketFactory.getAllPending(reqConnectionId);
                    if (pendingMessages.isEmpty()) {
                        logger.debug("No pending messages are currently stored");
                    } else {
                        if (logger.isDebugEnabled()) {
                            pendingMessages.forEach(msg -> logger.debug(String.format("pending message header=[%s]",
                                ProtocolLogger.printHeader(msg.getHeader()))));
                        }
                    }
                }
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errMsg);
            }
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final int requestPort = req.getLocalPort();
        final boolean requestSecure = req.isSecure();
        final boolean useSsl = websocketFactory.isUseSsl();

        // With SSL required, any non-secure request gets 403 before the port is even checked.
        if (useSsl && !requestSecure) {
            logger.debug("Incoming insecure http request is not allowed (SSL / TLS is required in settings)");
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Bad scheme");
            return;
        }

        final String protocol;
        final int localPort;
        // The expected port depends on the request's scheme. For example, a secure request on 8080
        // when the HTTPS port is 8443 gets 403 "Bad port".
        if (requestSecure) {
            protocol = "https";
            localPort = websocketFactory.getLocalHttpsPort();
        } else {
            protocol = "http";
            localPort = websocketFactory.getLocalHttpPort();
        }

        if (requestPort != localPort) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Incoming %s request port %d is not allowed (expected %d)", protocol, requestPort, localPort));
            }
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Bad port");

        } else {
            // Only requests that pass both checks reach doGet or doPost.
            super.service(req, resp);
        }
    }

    /**
     * Protected, so subclasses can take the ids from elsewhere. Returns null when the parameter is
     * absent, which doGet treats as a missing id.
     */
    protected String retrieveMsgId(HttpServletRequest req) {
        final String idStr = req.getParameter("id");
        return idStr;
    }

    protected String retrieveConnectionId(HttpServletRequest req) {
        return req.getParameter("connectionId");
    }

    protected void streamMessage(PendingMessage pending, ServletOutputStream outputStream) throws IOException {
        final TransportMessage msgToSend = pending.getMessage();

        // Logging only: trace prints the full protobuf message, debug prints just its header as
        // JSON, and non-protobuf messages print the protocol header.
        if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
            if (msgToSend.isProtobufMsg()) {
                if (logger.isTraceEnabled()) {
                    String finalMsg = ProtocolLogger.printServerMessage(pending.getHeader(), msgToSend.getProtobufMsg().headerPb(), msgToSend.getProtobufMsg().message());
                    logger.trace("Message[{}]: Protobuf message going onto the wire as HTTP GET response: {}", pending.getHeader().getMessageId(), finalMsg);
                } else {
                    final String msgHeader =
                            ProtobufUtil
                                    .protobufMsgToJson(msgToSend.getProtobufMsg().headerPb());

                    logger.debug("Message[{}]: Protobuf message going onto the wire as HTTP GET response: {}", pending.getHeader().getMessageId(), msgHeader);
                }

            } else {
                logger.debug("Message[{}]: Non-Protobuf message going onto the wire as HTTP GET response: {}", pending.getHeader().getMessageId(), ProtocolLogger.printHeader(pending.getHeader()));
            }
        }

        final Meter meter = pending.getMeter();

        InputStream is;
        // Protobuf messages are sent as the serialized server message header followed by the body.
        // SequenceInputStream reads the first stream to its end before starting the second.
        if (msgToSend.isProtobufMsg()) {
            is = new SequenceInputStream(smHeaderSerializer.getAsInputStream(msgToSend.getServerMessageHeaderPB()), msgToSend.getStream());
        } else {
            is = msgToSend.getStream();
        }

        // Set just before copying and unset in finally, so the setting does not stay on this
        // thread after the call.
        TPC.TPCUnset tpcSystem = TPC.setSystem("Gateway Network");
        // Try-with-resources closes the wrapped stream. Its count is the number of bytes copied
        // and is reported as the message size.
        try (MeterTrackedInputStream mis = new MeterTrackedInputStream(is, meter, true)) {
            IOUtils.copy(mis, outputStream);

            if (logger.isDebugEnabled()) {
                // Time from when the message was queued to the end of the copy; with a start 1200
                // ms ago, it logs 1200.
                long totalPendingTime = pending.getStartTime().until(Instant.now(), ChronoUnit.MILLIS);
                logger.debug(String.format("Message[%d]: DataChannelServlet finished streaming HTTP GET message, the message was pending for %d ms. Message size=%d bytes.",
                        pending.getHeader().getMessageId(), totalPendingTime, mis.getCount()));
            }

        } finally {
            tpcSystem.unset();
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The body is read in two stages. The header is decoded here on the container thread, and
        // onDataReceived later reads the remaining bytes on a worker thread.
        InputStream inputStream = req.getInputStream();
        ProtocolHeader header = null;

        try {
            header = ProtocolHeader.decode(inputStream);
        } catch (LocalException ex) {
            logger.error("Could not process protocol header from incoming data channel message", ex);
        }
        if (header != null) {
            final String connectionId = header.getSenderId();
            final Optional<WebSocketConnection> optConnection = websocketFactory.getIncomingBySystemName(connectionId);
            // An unknown sender gets no error status, only a debug log.
            if (optConnection.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Data channel error: connection id '%s' was not found on this server. The web socket may be trying to reconnect", connectionId));
                }
            } else {
                WebSocketConnection conn = optConnection.get();
                String connId = conn.getId().id;
                AsyncContext asyncContext = req.startAsync(req, resp);
                asyncContext.setTimeout(1000L * asyncTimeout);
                // An effectively final copy is needed because header is reassigned above and
                // cannot be captured by the lambda.
                ProtocolHeader asyncHeader = header;
                websocketFactory.asyncRequest(() -> {
                    MDC.MDCCloseable mdc = null;
                    TPC.TPCUnset tpcSystem = TPC.setSystem("Gateway Network");
                    try {
                        mdc = MDC.putCloseable("gan-remote-connection-id", connId);
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Message[%d]: Received HTTP POST from %s at %s", asyncHeader.getMessageId(), asyncHeader.getSenderId(), asyncHeader.getSenderURL()));
                        }
                        // The async context is completed when the future from onDataReceived
                        // finishes, whether it succeeds or fails, not when this lambda returns.
                        // This keeps the response open while the data is processed.
                        conn
                            .onDataReceived(asyncHeader, inputStream, asyncContext.getResponse().getOutputStream())
                            .whenComplete((v, t) -> completeQuietly(asyncContext));
                    } catch (Exception e) {
                        logger.error("Exception thrown while processing HTTP POST", e);
                        // If onDataReceived throws before returning a future, no whenComplete was
                        // attached, so the context must be completed here.
                        completeQuietly(asyncContext);
                    } finally {
                        if (mdc != null) {
                            mdc.close();
                        }
                        tpcSystem.unset();
                    }
                });
            }
        }
    }

    /**
     * Uses the same MDC key as the putCloseable calls in doGet and doPost.
     */
    protected void startMdc(String connectionId) {
        MDC.put("gan-remote-connection-id", connectionId);
    }

    protected void clearMdc() {
        MDC.remove("gan-remote-connection-id");
    }

    /**
     * The client may already have closed the connection, in which case complete throws
     * IllegalStateException; that exception is ignored.
     */
    private void completeQuietly(AsyncContext asyncContext) {
        // this can occur if the client closes the connection while we are processing
        try {
            asyncContext.complete();
        } catch (IllegalStateException e) {
            // client side closed the connection
        }
    }
}
