package com.garvozo.metro.impl.protocol.websocket.handler;

import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.impl.protocol.ProtocolHeader;
import com.garvozo.metro.impl.protocol.ProtocolLogger;
import com.garvozo.metro.impl.protocol.websocket.WebSocketConnection;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Handles incoming Ping messages from WebSocket.
 * A Pong message is generated in response.
 */
public class PingHandler {
    private static final String METHOD_NAME = "PingHandler.dispatchPong";
    private static final String LOG_SUCCESS = "[%d] sendPong success";

    private final ProtocolLogger logger;
    private final WebSocketConnection localManager;

    public PingHandler(String localSystemId, RemoteSystemId remoteConnectionId, boolean isIncoming,
                       WebSocketConnection connection) {
        logger = new ProtocolLogger("metro.Transports.Handler.PingHandler", localSystemId,
            remoteConnectionId, isIncoming);
        this.localManager = connection;

    }

    /**
     * Handles an incoming ping message
     *
     * @param header representing ping message
     */
    public void handleMessage(final ProtocolHeader header) {
        // The session is fetched before the branch because both the normal pong and the
        // access-denied reply go out on it.
        Session session = localManager.getSession();
        boolean accessDenied = localManager.getAccessDenied();
        ProtocolHeader pongHeader;

        if (accessDenied) {
            // Op code 8 marks the reply as access denied. The message id is kept so the sender can
            // match the reply to its ping.
            pongHeader = new ProtocolHeader().setMessageId(header.getMessageId()).setOpCode(8).setSubCode(0).setFlags((byte) 0);
        } else {
            byte flags = header.getFlags();
            // Only permitted pings count toward liveness.
            localManager.reportPingIncoming();
            // the pong echoes the flags of the incoming ping
            pongHeader = new ProtocolHeader().setMessageId(header.getMessageId())
                .setOpCode(1)
                .setSubCode(0)
                .setFlags(flags);
            // Only permitted pongs are recorded on the outgoing meter.
            localManager.getOutgoingMeter().mark(localManager.getCachedPingPongHeaderSize(header));
        }
        dispatchPong(pongHeader, session);
    }

    /**
     * Sends a pong message to the initial sender
     *
     * @param pongHeader Routing information
     * @param session receiving WebSocket session
     */
    private void dispatchPong(ProtocolHeader pongHeader, Session session) {
        // Stays null when encoding fails; in that case no pong is sent and the sender's ping goes
        // unanswered.
        ByteBuffer byteBuffer = null;
        //Get all data into ByteBuffer
        try {
            byteBuffer = ProtocolHeader.encodeToByteBuffer(pongHeader);
        } catch (IOException ioe) {
            logger.error(METHOD_NAME, "Could not encode header to ByteBuffer", ioe);
        }
        //Invoke sendPong only if we got the header serialized.
        if (null != byteBuffer) {
            // The send is asynchronous. Success and failure are only logged through the callback,
            // so a failed send is never retried.
            session.sendPong(byteBuffer, Callback.from(() ->
                    logger.debug(METHOD_NAME, LOG_SUCCESS.formatted(pongHeader.getMessageId())),
                    throwable -> logger.error(METHOD_NAME, "[%d] Exception thrown: "
                        .formatted(pongHeader.getMessageId()), throwable)));
        }
    }
}
