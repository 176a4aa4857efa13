package com.garvozo.metro.impl.protocol;

/**
 * The op codes carried in a {@link ProtocolHeader}, and their names for logging.
 */
public final class OpCodes {

    /**
     * Values are fixed by the wire protocol; 5 and 6 are not used, and DATA also covers the
     * waiting notice.
     */
    public static final int ACK = 1;
    public static final int PING = 2;
    // a data message, or with flag bit 0 set, notice of a message waiting for download
    public static final int DATA = 3;
    public static final int ERROR = 4;
    public static final int SHUTDOWN = 7;
    public static final int ACCESS_DENIED = 8;

    private OpCodes() {
    }

    public static String getOpcodeText(int opCode) {
        return switch (opCode) {
            case ACK -> "ACK";
            case PING -> "PING";
            case DATA -> "DATA";
            case ERROR -> "ERROR";
            case SHUTDOWN -> "SHUTDOWN";
            case ACCESS_DENIED -> "ACCESS_DENIED";
            // Unknown codes are named with their number, so logging an unexpected frame never
            // throws.
            default -> "UNKNOWN(" + opCode + ")";
        };
    }
}
