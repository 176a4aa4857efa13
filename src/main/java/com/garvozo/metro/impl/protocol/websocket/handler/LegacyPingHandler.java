/*
 * Answers a ping protocol message on a WebSocketConnection with an acknowledgement. If the
 * connection reports access denied, it sends only an access-denied ack. Otherwise it records the
 * incoming ping, then acks the same message id and sender. Bit 0 of the ping's flags decides
 * whether the ack carries the local UUID. With trace logging on, it logs how long this took.
 */
package com.garvozo.metro.impl.protocol.websocket.handler;

import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.impl.protocol.ProtocolHandler;
import com.garvozo.metro.impl.protocol.ProtocolHeader;
import com.garvozo.metro.impl.protocol.ProtocolLogger;
import com.garvozo.metro.impl.protocol.websocket.WebSocketConnection;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

@Deprecated
public class LegacyPingHandler implements ProtocolHandler {
    /**
     * Reported by getOpCode as the op code this handler answers.
     */
    private static final int OP_CODE = 2;

    private final ProtocolLogger logger;

    public LegacyPingHandler(String localSystemId, RemoteSystemId remoteConnectionId, boolean isIncoming) {
        logger = new ProtocolLogger("metro.Transports.Handler.WSPingHandler", localSystemId,
            remoteConnectionId, isIncoming);
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public void handleMessage(ProtocolHeader header, Connection connection) {
        Instant beginTime = Instant.now();
        // The caller must pass a WebSocketConnection; any other Connection fails this cast with
        // ClassCastException.
        WebSocketConnection localManager = (WebSocketConnection) connection;
        boolean accessDenied = localManager.getAccessDenied();

        // The denied path neither records the ping nor logs timing.
        if (accessDenied) {
            localManager.sendAccessDeniedAck(header.getMessageId());
        } else {
            byte flags = header.getFlags();
            localManager.reportPingIncoming();
            // The flag byte bit 0 requests the local UUID in the ack; for example, flags 0x01 sets
            // sendLocalUuid to true.
            boolean sendLocalUuid = ProtocolHeader.isBitSet(flags, 0);
            localManager.sendAck(header.getMessageId(), header.getSenderId(), sendLocalUuid);

            // Measured after sendAck returns, so the time includes dispatching the ack. The trace
            // below prints the header's sub code as the session id.
            long processTime = beginTime.until(Instant.now(), ChronoUnit.MILLIS);

            if (logger.isTraceEnabled()) {
                logger.trace("handleMessage",
                    String.format("ACK has been dispatched for ping messageId=%d and session id %d, " +
                            "total processing time: %d ms",
                        header.getMessageId(), header.getSubCode(), processTime));
            }
        }
    }
}
