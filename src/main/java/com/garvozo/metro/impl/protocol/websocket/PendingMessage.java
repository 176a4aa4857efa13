/*
 * Keeps together what an outgoing message needs while it waits to complete: the transport message,
 * its protocol header, an outgoing byte meter and a completion future. It also records when the
 * entry was created.
 */
package com.garvozo.metro.impl.protocol.websocket;

import com.codahale.metrics.Meter;
import com.garvozo.metro.common.TransportMessage;
import com.garvozo.metro.impl.protocol.ProtocolHeader;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

public class PendingMessage {

    private final TransportMessage message;
    private final ProtocolHeader header;
    private final Meter outgoingMeter;
    private final Instant startTime;
    private final CompletableFuture<Void> future;

    public PendingMessage(ProtocolHeader header, TransportMessage message, Meter outgoingMeter, CompletableFuture<Void> future) {
        this.message = message;
        this.header = header;
        this.outgoingMeter = outgoingMeter;
        // The start time is taken at construction, so elapsed time counts from when the entry was
        // created.
        this.startTime = Instant.now();
        this.future = future;
    }

    public TransportMessage getMessage() {
        return message;
    }

    public ProtocolHeader getHeader() {
        return header;
    }

    public void markMeter(long size) {
        // The meter may be null, as getMeter's @Nullable marks, and then marking does nothing.
        if (outgoingMeter != null) {
            outgoingMeter.mark(size);
        }
    }

    public @Nullable Meter getMeter() {
        return outgoingMeter;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public CompletableFuture<Void> getFuture() {
        return future;
    }
}
