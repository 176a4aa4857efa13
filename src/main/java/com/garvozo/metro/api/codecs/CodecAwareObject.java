package com.garvozo.metro.api.codecs;

/**
 * Data that names the codec it is sent with.
 */
public interface CodecAwareObject {
    /**
     * Must match a registered codec id, or getCodecFor returns null.
     */
    String getCodecId();
}
