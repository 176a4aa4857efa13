/*
 * Fails the future that was waiting for a reply to a message the remote could not process, then
 * reports the reply to the connection. The pending entry is found and removed by the header's
 * message id through the connection's WebSocketFactory. The RemoteException takes its error code
 * from the lower part of the subcode and also carries the sender id and message id.
 */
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
 * Handles ERROR frames: the remote failed to process a message, so the pending future recorded
 * for its id is failed with a RemoteException carrying the remote's error code.
 */
public class AckErrorHandler implements ProtocolHandler {

    public static final int OP_CODE = OpCodes.ERROR;

    private ProtocolLogger logger;

    public AckErrorHandler(String localSystemId, RemoteSystemId remoteConnectionId, boolean isReceiver) {
        logger = new ProtocolLogger("metro.Transports.Handler.AckErrorHandler", localSystemId, remoteConnectionId,
                isReceiver);
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public void handleMessage(ProtocolHeader header, Connection connection) {
        // Handlers of this kind only work on websocket connections; any other Connection fails
        // this cast.
        WebSocketConnection localManager = (WebSocketConnection) connection;
        // Removing the entry means a second ERROR for the same id finds nothing and is only
        // logged.
        WebSocketFactory.TimestampFuture ts =
                ((WebSocketFactory) localManager.getFactory().get()).removePendingAck(header.getMessageId());

        if (ts == null) {
            logger.debug("handleMessage", String.format("Message[%d] No pending result was found for error " +
                    "with header=[%s]", header.getMessageId(), ProtocolLogger.printHeader(header)));
        } else {
            // The error code travels in the lower part of the subcode, as written by createErrorHeader.
            ErrorCodes errCode = ErrorCodes.getByCode(ProtocolHeader.fromSubcodeLower(header.getSubCode()));
            ts.future.completeExceptionally(new RemoteException(String.format("Exception occurred on remote " +
                    "machine, error code=%s [%d]", errCode.name(), errCode.getCode()),
                    errCode,
                    header.getSenderId(),
                    header.getMessageId()));
        }

        // Runs whether or not a pending future was found, unlike in AccessDeniedHandler, which
        // does not report a reply.
        localManager.reportReply();
    }
}
