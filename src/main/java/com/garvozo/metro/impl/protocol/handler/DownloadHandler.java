package com.garvozo.metro.impl.protocol.handler;

import com.garvozo.metro.common.Connection;
import com.garvozo.metro.impl.protocol.OpCodes;
import com.garvozo.metro.impl.protocol.ProtocolHandler;
import com.garvozo.metro.impl.protocol.ProtocolHeader;
import com.garvozo.metro.impl.protocol.ProtocolLogger;
import com.garvozo.metro.impl.protocol.websocket.WebSocketConnection;

/**
 * Handles WAITING notices: the remote holds a message for this system, which is fetched with an
 * HTTP GET on the data channel. The ACK or ERROR for it goes back once the download is handled.
 */
public class DownloadHandler implements ProtocolHandler {

    /**
     * Registered under DATA; a waiting notice is a DATA frame with flag bit 0 set.
     */
    public static final int OP_CODE = OpCodes.DATA;

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public void handleMessage(ProtocolHeader header, Connection connection) {
        // Only registered on websocket connections; the connection's logger is used since this
        // handler is built without the ids a ProtocolLogger needs.
        WebSocketConnection localManager = (WebSocketConnection) connection;

        // A denied connection refuses the message, as the data channel POST does.
        if (localManager.getAccessDenied()) {
            localManager.sendAccessDeniedAck(header.getMessageId());
            return;
        }

        // Guarded so the header is not formatted when trace is off.
        if (localManager.getLogger().isTraceEnabled()) {
            localManager.getLogger().trace("handleMessage", String.format("Message[%d] Message waiting, " +
                    "scheduling download, header=[%s]", header.getMessageId(), ProtocolLogger.printHeader(header)));
        }
        // No reply is sent here; the ACK or ERROR goes back once the download has been handled.
        localManager.postDownloadMessage(header);
    }
}
