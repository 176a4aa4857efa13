package com.garvozo.metro.impl.protocol.handler;

import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionEvent.ConnectStatus;
import com.garvozo.metro.impl.protocol.OpCodes;
import com.garvozo.metro.impl.protocol.ProtocolHandler;
import com.garvozo.metro.impl.protocol.ProtocolHeader;
import com.garvozo.metro.impl.protocol.ProtocolLogger;
import com.garvozo.metro.impl.protocol.websocket.WebSocketConnection;

/**
 * Handles SHUTDOWN frames: the remote is closing its end of the connection. The subcode carries
 * the delay in milliseconds and flag bit 0 a restart request. No reply is sent.
 */
public class ShutdownHandler implements ProtocolHandler {

    public static final int OP_CODE = OpCodes.SHUTDOWN;

    private ProtocolLogger logger;

    public ShutdownHandler(String localSystemId, RemoteSystemId remoteConnectionId, boolean isReceiver) {
        logger = new ProtocolLogger("metro.Transports.Handler.ShutdownHandler", localSystemId, remoteConnectionId,
                isReceiver);
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public void handleMessage(ProtocolHeader header, Connection connection) {
        WebSocketConnection localManager = (WebSocketConnection) connection;
        // Flag bit 0 asks for a restart; the subcode is the delay, so a subcode of 5000 logs
        // "shutting down in 5000 ms".
        boolean restart = ProtocolHeader.isBitSet(header.getFlags(), 0);
        String msg = String.format("Remote machine is shutting down in %d ms, restart=%s", header.getSubCode(),
                restart);
        // Logged at info even when the connection is already shut down, so every notice from the
        // remote is recorded.
        logger.info("handleMessage", msg);

        // A connection already shut down locally has nothing left to take out of service.
        if (localManager.getStatus() == ConnectStatus.Shutdown) {
            return;
        }

        // Leaving Running makes the watcher drop the routes through this connection. Faulted, not
        // RequestRestart (a local reset that shuts the connection down), so that an outgoing
        // connection keeps dialling until the remote is back.
        localManager.setStatus(ConnectStatus.Faulted, msg);
        // The event carries the same text as the status, so listeners see why the connection
        // faulted.
        localManager.notifyConnectionEvent(new ConnectionEvent(localManager, ConnectStatus.Faulted, msg));
    }
}
