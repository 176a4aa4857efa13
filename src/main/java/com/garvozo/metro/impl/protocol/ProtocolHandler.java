package com.garvozo.metro.impl.protocol;

import com.garvozo.metro.common.Connection;

/**
 * Handles one kind of protocol message; a connection chooses the handler by the op code of the
 * incoming {@link ProtocolHeader}.
 */
public interface ProtocolHandler {

    /**
     * The op code this handler answers to, used as its dispatch key.
     */
    int getOpCode();

    /**
     * Called with the connection the header arrived on; the handlers here cast it to
     * WebSocketConnection.
     */
    void handleMessage(ProtocolHeader header, Connection connection);
}
