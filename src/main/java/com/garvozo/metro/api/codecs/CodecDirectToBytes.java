package com.garvozo.metro.api.codecs;

import java.io.IOException;

/**
 * A codec that also encodes to and decodes from a plain byte array; data sent with it may go
 * through the protobuf direct transport.
 */
public interface CodecDirectToBytes {

    /**
     * CodecEncoder.isDirectToBytesAvailable checks for this interface on the codec.
     */
    byte[] encodeDirect(Object data) throws IOException;

    Object decodeDirect(byte[] bytes) throws IOException, ClassNotFoundException;
}
