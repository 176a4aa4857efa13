/*
 * Declares the Metro gateway settings as typed SystemProp constants with their defaults, grouped
 * as general, pending-message and pending-ack cleanup, and protobuf/data-channel settings, and
 * returns them together through get(). The static block registers the "metro" resource bundle on
 * SystemProps.class. Java runs static initializers in textual order, so that registration happens
 * before any constant below is built. Each constant passes a property name, a second key, a
 * description key and a default value.
 */
package com.garvozo.metro;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProp;

import java.util.List;

/**
 * A central location for all Metro system properties.
 */
public final class SystemProps {

    static {
        BundleUtil.get().addBundle("metro", SystemProps.class, "metro");
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// General
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final SystemProp<Long> WEBSOCKET_HANDOFF_TIMEOUT = SystemProp.forLong("ignition.metro.websocketHandoffTimeout",
        "ws.handoff.timeout",
        "metro.props.desc.websocketHandoffTimeout",
        3600L);


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Cleanup
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final SystemProp<Boolean> PENDING_MESSAGE_CLEANUP_ENABLED = SystemProp.forBoolean("ignition.metro.enablePendingMessageCleanup",
        "metro.pendingMessageCleanup.enabled",
        "metro.props.desc.enablePendingMessageCleanup",
        true);

    /**
     * The second key names the unit as seconds, so the default of 300 is five minutes between
     * cleanup passes.
     */
    public static final SystemProp<Long> PENDING_MESSAGE_CLEANUP_FREQ = SystemProp.forLong("ignition.metro.pendingMessageCleanupFrequency",
        "metro.pendingMessageCleanup.frequencySeconds",
        "metro.props.desc.pendingMessageCleanupFrequency",
        300L);

    /**
     * Also in seconds by its key name, so 3600 is one hour before a pending message counts as
     * expired.
     */
    public static final SystemProp<Long> PENDING_MESSAGE_EXPIRATION = SystemProp.forLong("ignition.metro.pendingMessageExpiration",
        "metro.pendingMessageCleanup.expirationSeconds",
        "metro.props.desc.pendingMessageExpiration",
        3600L);

    public static final SystemProp<Boolean> PENDING_ACK_CLEANUP_ENABLED = SystemProp.forBoolean("ignition.metro.enablePendingAckCleanup",
        "metro.pendingAckCleanup.enabled",
        "metro.props.desc.enablePendingAckCleanup",
        true);

    /**
     * Has the same 300-second default as the message cleanup frequency but is read from its own
     * property, so the two can be tuned separately.
     */
    public static final SystemProp<Long> PENDING_ACK_CLEANUP_FREQ = SystemProp.forLong("ignition.metro.pendingAckCleanupFrequency",
        "metro.pendingAckCleanup.frequencySeconds",
        "metro.props.desc.pendingAckCleanupFrequency",
        300L);

    public static final SystemProp<Long> PENDING_ACK_EXPIRATION = SystemProp.forLong("ignition.metro.pendingAckExpiration",
        "metro.pendingAckCleanup.expirationSeconds",
        "metro.props.desc.pendingAckExpiration",
        3600L);

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// Protobuf GZIP
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final SystemProp<Integer> PROTOBUF_GZIP_THRESHOLD = SystemProp.forInteger("ignition.metro.protobuf.gzip.threshold",
        null,
        "props.desc.protobuf.gzipThreshold",
        1000);

    /**
     * Like the gzip threshold above, this passes null for the second key.
     */
    public static final SystemProp<Integer> DATA_CHANNEL_ASYNC_SERVLET_TIMEOUT = SystemProp.forInteger("ignition.metro.datachannel.asyncServletTimeout",
        null,
        "props.desc.datachannel.asyncServletTimeout",
        3600);

    private SystemProps() {
    }

    /**
     * Returns a list of all system props.
     *
     * @return a list of all system props.
     */
    public static List<SystemProp<?>> get() {
        // List.of returns an unmodifiable list of all nine constants in declaration order; a newly
        // added property must also be listed here or get() will not return it.
        return List.of(WEBSOCKET_HANDOFF_TIMEOUT,
            PENDING_MESSAGE_CLEANUP_ENABLED, PENDING_MESSAGE_CLEANUP_FREQ, PENDING_MESSAGE_EXPIRATION,
            PENDING_ACK_CLEANUP_ENABLED, PENDING_ACK_CLEANUP_FREQ, PENDING_ACK_EXPIRATION,
            PROTOBUF_GZIP_THRESHOLD, DATA_CHANNEL_ASYNC_SERVLET_TIMEOUT
        );
    }

}
