package com.garvozo.metro.impl.protocol.websocket;

import com.garvozo.metro.common.TransportMessage;
import com.garvozo.metro.impl.protocol.ProtocolHeader;

import java.util.concurrent.CompletableFuture;

/**
 * An outgoing message waiting to be sent over the data channel, with its header and the future
 * completed once the remote has answered.
 */
public class SendEnvelope {
    /**
     * Completed once the remote answers; the sender waits on it.
     */
    private final CompletableFuture<Void> future;
    private final ProtocolHeader header;
    private final TransportMessage msg;

    /**
     * All fields are final; the envelope holds the references it is given and copies neither the
     * header nor the message.
     */
    public SendEnvelope(CompletableFuture<Void> future, ProtocolHeader header, TransportMessage msg) {
        this.future = future;
        this.header = header;
        this.msg = msg;
    }

    public CompletableFuture<Void> getFuture() {
        return future;
    }

    public ProtocolHeader getHeader() {
        return header;
    }

    public TransportMessage getMsg() {
        return msg;
    }
}
