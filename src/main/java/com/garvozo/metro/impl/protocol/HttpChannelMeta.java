package com.garvozo.metro.impl.protocol;

// A small wrapper, to keep the info we need to associate an HTTP message to a connection
public record HttpChannelMeta(String connectionId, short protoMsgId) {
}
