package com.garvozo.metro.impl.transport;

import com.garvozo.ignition.common.model.Version;
import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.common.Transport;
import com.garvozo.metro.impl.Server;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * Base class for an intermediate Transport implementation, which transforms
 * incoming data of type {@see <S>} into data of type {@see <T>}, then hands it off to a target transport.
 * The target transport may well be another instance of AbstractTransportAdapter, so this is a chaining mechanism.
 * Typically each transport in the chain will be responsible for encoding incoming data.
 *
 * @param <S> the data type to handle
 * @param <T> the data type to adapt to and pass to the next transport
 */
public abstract class AbstractTransportAdapter<S, T> implements Transport<S> {
    private final String id;
    private final Transport<T> targetTransport;

    protected final CentralManager mgr;

    /**
     * Thread-local so adaptData implementations can read the recipient's gateway version without a
     * new parameter. It is set and cleared inside handle() on the calling thread, so it is only
     * meaningful during adaptData.
     */
    public static ThreadLocal<Version> REMOTE_GW_VERSION = new ThreadLocal<>();

    public AbstractTransportAdapter(String id, Transport<T> targetTransport, CentralManager mgr) {
        this.id = id;
        this.targetTransport = targetTransport;
        this.mgr = mgr;
    }

    @Override
    public CompletableFuture<Void> handle(ServerId targetAddress, S data) throws Exception {
        // Empty string means "unknown version"; REMOTE_GW_VERSION is then left unset, so adaptData
        // sees null.
        String remoteGatewayVersion = "";
        ServerInterface si = mgr.getServerIfKnown(targetAddress);
        // Only a Server carries metadata props; other ServerInterface values, or null for an
        // unknown target, skip the version lookup.
        if (si instanceof Server server) {
            remoteGatewayVersion = (String) server.getServerMetaProp("platformVersion").orElse("");
        }
        T adaptedData;
        try (MDC.MDCCloseable closeable = MDC.putCloseable("gan-remote-gateway-name", targetAddress.toDescriptiveString())) {
            if (StringUtils.isNotEmpty(remoteGatewayVersion)) {
                // An unparseable version string is dropped rather than failing the send; adaptData
                // then sees no version.
                try {
                    REMOTE_GW_VERSION.set(Version.parse(remoteGatewayVersion));
                } catch (Exception e) {
                    // ignore
                }
            }
            if (MetroLoggers.TRANSPORT_LOGGER.isTraceEnabled()) {
                MetroLoggers.TRANSPORT_LOGGER.trace(String.format("Handle %s -> %s", id, targetTransport));
            }
            adaptedData = adaptData(data, targetAddress);
        } finally {
            // Cleared in finally so a pooled thread never carries one target's version into the
            // next send, even if adaptData throws.
            REMOTE_GW_VERSION.remove();
        }
        // Called outside the MDC and version scope: the next transport in the chain runs without
        // the remote version set and without the gateway-name MDC key.
        return targetTransport.handle(targetAddress, adaptedData);
    }

    /**
     * Take the incoming data of type {@see <S>} and transform it into data of type {@see <T>}.
     *
     * @param data the {@see <S>} data object to transform
     * @param targetAddress the intended recipient {@link ServerId}
     * @return the transformed data
     */
    protected abstract T adaptData(S data, ServerId targetAddress) throws Exception;

    @Override
    public String toString() {
        return String.format("transport[%s->%s]", id, targetTransport);
    }

}
