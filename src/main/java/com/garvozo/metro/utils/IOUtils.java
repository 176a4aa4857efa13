package com.garvozo.metro.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. Ints are written and read as 4 big-endian bytes.
 */
public final class IOUtils {

    private IOUtils() {
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        return org.apache.commons.io.IOUtils.copyLarge(in, out);
    }

    /**
     * Closes the given resource, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        org.apache.commons.io.IOUtils.closeQuietly(closeable);
    }

    /**
     * Reads exactly len bytes into buf at off; throws EOFException if the stream ends first.
     */
    public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        org.apache.commons.io.IOUtils.readFully(in, buf, off, len);
    }

    public static int readInt(InputStream in) throws IOException {
        byte[] buf = new byte[4];
        // Throws EOFException when fewer than 4 bytes remain.
        readFully(in, buf, 0, 4);
        // Each & 0xFF stops a negative byte from sign-extending over the higher bytes. For
        // example, bytes 00 00 01 00 give 256.
        return ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
    }

    public static void writeInt(int value, byte[] buf, int offset) {
        // Writes buf[offset] to buf[offset+3], high byte first, so buf needs 4 free bytes from
        // offset. For example, 256 gives 00 00 01 00.
        buf[offset] = (byte) (value >>> 24);
        buf[offset + 1] = (byte) (value >>> 16);
        buf[offset + 2] = (byte) (value >>> 8);
        buf[offset + 3] = (byte) value;
    }
}
