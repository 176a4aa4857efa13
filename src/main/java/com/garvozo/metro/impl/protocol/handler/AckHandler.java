/*
 * Processes ACK messages on a websocket connection. The handler takes the pending-ack entry for
 * the header's message id out of the connection's factory and completes its future. It then
 * reports either a ping round-trip time or a plain reply back to the connection. For outgoing
 * connections it also clears a remote access-denied state and may read a remote uuid from the
 * header's sender URL.
 */
package com.garvozo.metro.impl.protocol.handler;

import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactory;
import com.garvozo.metro.impl.protocol.ProtocolHandler;
import com.garvozo.metro.impl.protocol.ProtocolHeader;
import com.garvozo.metro.impl.protocol.ProtocolLogger;
import com.garvozo.metro.impl.protocol.websocket.WebSocketConnection;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.utils.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Optional;

public class AckHandler implements ProtocolHandler {

    /**
     * Returned by getOpCode and also compared against the header's op code below, so the
     * outgoing-only steps run just for messages carrying this code.
     */
    public static final int OP_CODE = 1;

    private ProtocolLogger logger;

    public AckHandler(String localSystemId, RemoteSystemId remoteConnectionId, boolean isReceiver) {
        logger = new ProtocolLogger("metro.Transports.Handler.AckHandler", localSystemId, remoteConnectionId,
                isReceiver);
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public void handleMessage(ProtocolHeader header, Connection connection) {

        WebSocketConnection localManager = (WebSocketConnection) connection;
        WebSocketFactory.TimestampFuture ts = null;

        Optional<ConnectionFactory> optionalFactory = localManager.getFactory();
        if (optionalFactory.isPresent()) {
            // The entry is removed rather than read, so a second ACK with the same message id
            // finds nothing and takes the "no pending result" branch.
            ts = ((WebSocketFactory)optionalFactory.get()).removePendingAck(header.getMessageId());
        }

        // ts stays null either when the connection has no factory or when no entry exists for the
        // message id.
        if (ts == null) {
            String trace = ProtocolLogger.printHeader(header);
            logger.debug("handleMessage", String.format("Message[%d] No pending result " +
                    "was found for message with header=[%s]", header.getMessageId(), trace));
        } else if (ts.future.isDone() && logger.isDebugEnabled()) {
            String trace = ProtocolLogger.printHeader(header);
            logger.debug("handleMessage", String.format("Message[%d] The pending result is already marked as " +
                    "complete, header=[%s]", header.getMessageId(), trace));
        } else {
            // op code 2 marks a ping ACK
            if (logger.isTraceEnabled() && ts.opCode != 2) {
                String trace = ProtocolLogger.printHeader(header);
                logger.trace("handleMessage", String.format("Message[%d] Completed data channel ACK message, header=[%s]",
                        header.getMessageId(), trace));
            }
            ts.future.complete(null);
        }

        // Incoming connections skip this block entirely.
        if (!localManager.isIncoming()) {

            if (localManager.getStatus() == ConnectionEvent.ConnectStatus.AccessDenied &&
                    OP_CODE == header.getOpCode() && optionalFactory.isPresent()) {
                ((WebSocketFactory) optionalFactory.get()).clearRemoteAccessDenied(localManager.getId());
            }

            // Flag bit 0 tells the client that the server's sender URL carries a uuid query
            // parameter.
            if ((OP_CODE == header.getOpCode()) && (ProtocolHeader.isBitSet(header.getFlags(), 0))) {
                try {
                    extractUUID(header.getSenderURL(), (WebSocketConnection) connection);
                } catch (MalformedURLException e) {
                    logger.error("handleMessage",
                            String.format("Header senderURL '%s' is not valid", header.getSenderURL()));
                }
            }
        }

        if ((ts != null) && (ts.opCode == 2)) {
            long beginTime = ts.timestamp;
            // Round-trip time in milliseconds; for example, a ping stamped at 1000 and acked at
            // 1250 reports 250.
            long totalTime = new Date().getTime() - beginTime;
            localManager.reportPing(totalTime, header.getMessageId());

            if (logger.isTraceEnabled()) {
                logger.trace("handleMessage", String.format("Message[%d] Completed PING ACK", header.getMessageId()));
            }
        } else {
            // Every ACK that is not for a ping counts as a reply, including one with no matching
            // pending entry.
            localManager.reportReply();
        }

    }

    // extracts the Remote UUID from the ack that the Client receives from the server
    public static void extractUUID(String senderURLStr, WebSocketConnection connection) throws MalformedURLException {

        // An unparsable URL throws here, and handleMessage catches and logs the exception.
        URL url = new URL(senderURLStr);
        String query = url.getQuery();

        // Bails out early if the query string is empty or does not contain 'uuid'
        if (StringUtils.isBlank(query) || !query.contains("uuid=")) {
            return;
        }

        String[] params = query.split("&");

        for (String param : params) {
            // Each parameter beginning with "uuid" is applied in turn, so if several match, the
            // last one wins.
            if (param.startsWith("uuid")) {
                String[] parts = param.split("=");
                // A bare "uuid=" splits into a single element and is skipped.
                if (parts.length > 1) {
                    String remoteUuid = parts[1];
                    connection.setOutgoingRemoteUUID(remoteUuid);
                }
            }
        }
    }

}
