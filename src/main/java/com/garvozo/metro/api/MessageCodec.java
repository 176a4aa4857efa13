package com.garvozo.metro.api;

import java.io.InputStream;

/**
 * Turns message data into a stream and back. The id is sent with the message, so the receiver
 * picks the same codec.
 */
public interface MessageCodec {

    String getId();

    InputStream encode(Object data) throws Exception;

    /**
     * Expects a stream produced by encode of a codec with the same id.
     */
    Object decode(InputStream in) throws Exception;
}
