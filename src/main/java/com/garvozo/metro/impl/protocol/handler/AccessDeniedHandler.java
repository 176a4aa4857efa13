package com.garvozo.metro.impl.protocol.handler;

import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.impl.protocol.OpCodes;
import com.garvozo.metro.impl.protocol.ProtocolHandler;
import com.garvozo.metro.impl.protocol.ProtocolHeader;
import com.garvozo.metro.impl.protocol.ProtocolLogger;
import com.garvozo.metro.impl.protocol.websocket.WebSocketConnection;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;

/**
 * Handles ACCESS DENIED frames: the remote refused a message, so its pending future is failed and
 * the connections to the remote are marked access denied until an ACK arrives again.
 */
public class AccessDeniedHandler implements ProtocolHandler {

    public static final int OP_CODE = OpCodes.ACCESS_DENIED;

    private ProtocolLogger logger;

    public AccessDeniedHandler(String localSystemId, RemoteSystemId remoteConnectionId, boolean isReceiver) {
        logger = new ProtocolLogger("metro.Transports.Handler.AccessDeniedHandler", localSystemId,
                remoteConnectionId, isReceiver);
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public void handleMessage(ProtocolHeader header, Connection connection) {
        // Only registered on websocket connections, so any other connection type fails this cast.
        WebSocketConnection localManager = (WebSocketConnection) connection;

        WebSocketFactory factory = (WebSocketFactory) localManager.getFactory().get();
        // Set before the pending ack is looked up, so the connections are marked denied even when
        // no future is waiting for this message id.
        factory.setRemoteAccessDenied(localManager.getId());

        // Failing rather than completing the future keeps a ping from counting as a success, which
        // would set the connection back to Running.
        WebSocketFactory.TimestampFuture ts = factory.removePendingAck(header.getMessageId());
        // A denial whose message id has no pending entry is only logged; the denial mark set above
        // stays in place.
        if (ts == null) {
            logger.debug("handleMessage", String.format("Message[%d] No pending result was found for access " +
                    "denied with header=[%s]", header.getMessageId(), ProtocolLogger.printHeader(header)));
        } else {
            ts.future.completeExceptionally(new RemoteException("Remote machine has denied access",
                    ErrorCodes.ACCESS_DENIED, header.getSenderId(), header.getMessageId()));
        }
    }
}
