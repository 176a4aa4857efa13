/*
 * Turns one Serializable object into its Java serialization bytes in memory.
 */
package com.garvozo.metro.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to bytes.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static byte[] serialize(Serializable obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the object stream flushes its buffered data into bos before toByteArray reads
        // it.
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(obj);
        }
        return bos.toByteArray();
    }
}
