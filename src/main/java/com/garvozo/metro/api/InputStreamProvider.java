package com.garvozo.metro.api;

import java.io.InputStream;

/**
 * Creates the stream a message body is read from.
 */
@FunctionalInterface
public interface InputStreamProvider {
    /**
     * Whatever creating the stream throws passes to the caller.
     */
    InputStream createStream() throws Exception;
}
