package com.garvozo.metro.api;

/**
 * A payload sent as a stream, through an AbstractStreamCodec.
 */
public interface Stream {

    /**
     * Blocks until the stream has been read to its end or closed.
     */
    void waitForClose() throws Exception;
}
