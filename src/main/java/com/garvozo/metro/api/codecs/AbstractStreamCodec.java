package com.garvozo.metro.api.codecs;

import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.Stream;

import java.io.InputStream;

/**
 * A codec for Stream payloads of type T, which also has a protobuf form for the protobuf streaming
 * transport.
 */
public abstract class AbstractStreamCodec<T extends Stream> implements MessageCodec {

    /**
     * Encodes data, a T, in the protobuf stream form.
     */
    public abstract InputStream encodeWithProtobuf(Object data) throws Exception;
}
