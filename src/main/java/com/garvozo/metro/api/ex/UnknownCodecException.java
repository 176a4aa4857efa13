package com.garvozo.metro.api.ex;

/**
 * A message names a codec that is not registered on this side.
 */
public class UnknownCodecException extends Exception {
    public UnknownCodecException(String codecName) {
        // Only the codec name is kept, quoted in the message.
        super(String.format("Codec '%s' is not registered.", codecName));
    }
}
