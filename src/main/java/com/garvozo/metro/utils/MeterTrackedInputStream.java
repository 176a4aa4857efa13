/*
 * Counts and meters the bytes read through a wrapped stream: both read paths pass every positive
 * byte count to track, which adds it to count and marks the same amount on the meter. Closing
 * reaches the wrapped stream only when closeWrapped was set.
 */
package com.garvozo.metro.utils;

import com.codahale.metrics.Meter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Marks every byte read on a meter and counts them.
 */
public class MeterTrackedInputStream extends FilterInputStream {

    private final Meter meter;
    private final boolean closeWrapped;
    private long count;

    /**
     * @param closeWrapped whether closing this stream also closes the wrapped stream
     */
    public MeterTrackedInputStream(InputStream in, Meter meter, boolean closeWrapped) {
        super(in);
        this.meter = meter;
        this.closeWrapped = closeWrapped;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            track(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream forwards this call to the wrapped stream rather than back to read(),
        // so each byte is counted once; read(byte[]) also ends up here.
        int n = super.read(b, off, len);
        if (n > 0) {
            track(n);
        }
        return n;
    }

    private void track(int n) {
        count += n;
        meter.mark(n);
    }

    public long getCount() {
        return count;
    }

    @Override
    public void close() throws IOException {
        if (closeWrapped) {
            super.close();
        }
    }
}
