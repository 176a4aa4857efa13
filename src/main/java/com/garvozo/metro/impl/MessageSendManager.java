/*
 * Routes queued outgoing messages from registered servers to one of three transports, running on a
 * shared executor. Servers are added and removed through a serial execution queue, and each
 * registered server's queue listener calls enqueueSend. That method puts the server on sendQueue
 * at most once and, through the sendJobQueued flag, keeps at most one sendNext job pending.
 * sendNext drains sendQueue, takes one task per polled server and picks a transport with
 * selectTransport. It hands the task over under the server's alias address if one was registered,
 * and requeues the server while it still has pending tasks. Each task learns its delivery outcome
 * asynchronously when the transport's future completes.
 */
package com.garvozo.metro.impl;

import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.Stream;
import com.garvozo.metro.api.codecs.FileStreamAwareObject;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.api.ex.NoRouteToServerException;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.common.Transport;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.garvozo.metro.impl.transport.ProtoStreamingMsg;
import com.garvozo.metro.impl.transport.ServerMessage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.MDC;

public class MessageSendManager {

    private final Logger logger;
    /**
     * Shared cached pool that runs both the mutation queue's jobs and every sendNext drain job.
     */
    private final ExecutorService service;

    /**
     * Default transport; while it is null, isTransportAvailable reports false and sendNext returns
     * without polling anything.
     */
    private final Transport<MessageTask<?>> transport;
    private final Transport<MessageTask<?>> protoDirectTransport;
    private final Transport<MessageTask<?>> protoStreamingTransport;

    /**
     * Serializes changes to the server list and connection state; most callers wait on the result
     * with join so the change is done before they continue.
     */
    private final ExecutionQueue serverMutationQueue;

    /**
     * Copy-on-write so forEach over the servers and the snapshots taken by getRoutedServers can
     * run while servers are added or removed.
     */
    private final List<Server> servers = new CopyOnWriteArrayList<>();
    /**
     * Maps a server's own address to the address the transport is given; servers with no entry are
     * sent to under their own address.
     */
    private final ConcurrentMap<ServerId, ServerId> aliasTable = new ConcurrentHashMap<>();

    /**
     * Servers with work waiting, guarded by synchronizing on the queue itself; enqueueSend checks
     * contains first, so each server appears at most once.
     */
    private final Queue<Server> sendQueue = new LinkedList<>();
    /**
     * True while a drain job is submitted or running; read and written only under the sendQueue
     * lock, so at most one sendNext job is pending at a time.
     */
    private boolean sendJobQueued;

    /**
     * Volatile because it is written inside the mutation queue and read by isTransportAvailable
     * from other threads.
     */
    private volatile boolean transportAvailable;

    private final MessageStatTracker outgoingTracker;

    public MessageSendManager(
        String logName,
        Transport<MessageTask<?>> transport,
        Transport<MessageTask<?>> protoDirectTransport,
        Transport<MessageTask<?>> protoStreamingTransport
    ) {
        this.logger = MetroLoggers.getLogger(logName);
        this.service = MetroExecutors.SharedExecutor;
        this.transport = transport;
        this.protoDirectTransport = protoDirectTransport;
        this.protoStreamingTransport = protoStreamingTransport;

        // Built with incoming set to false, so starting an operation never marks a server's
        // incoming meter.
        this.outgoingTracker = new MessageStatTracker(false, CentralManagerImpl.MSG_ROUTE_LOGGER);

        this.serverMutationQueue = new ExecutionQueue(service);
    }

    protected boolean isTransportAvailable() {
        // Needs both the flag and a non-null default transport, e.g. a flag of true with a null
        // transport still yields false.
        return transportAvailable && transport != null;
    }

    public void setTransportAvailable(boolean transportAvailabled) {
        // Compares and sets inside the mutation queue so concurrent toggles apply in order; only a
        // real change pushes the new connected state to every server, and join blocks until that
        // has happened.
        serverMutationQueue.runOrSubmit(() -> {
            if (this.transportAvailable != transportAvailabled) {
                this.transportAvailable = transportAvailabled;
                servers.forEach(s -> s.setConnected(isTransportAvailable()));
            }
        }).join();
    }

    public void setTransportWaiting() {
        // Not joined, so this returns without waiting for the servers to be marked waiting.
        serverMutationQueue.runOrSubmit(() -> servers.forEach(Server::setWaiting));
    }

    public MessageStatTracker getOutgoingTracker() {
        return outgoingTracker;
    }

    /**
     * Register a new server as an outgoing route for messages.
     *
     * @param server        the outgoing server
     * @param routedAddress the address that messages for <code>server</code> are handed to the transport with, or null
     *                      to use the server's own address
     */
    public void registerServer(Server server, ServerId routedAddress) {
        // The add and the alias put run on the mutation queue and are joined, so the alias is in
        // place before the first enqueueSend can send to this server.
        serverMutationQueue.runOrSubmit(() -> {
            servers.add(server);
            if (routedAddress != null) {
                aliasTable.put(server.getServerAddress(), routedAddress);
            }
        }).join();
        // The listener is set only after the server is in the list; from then on each change to
        // its queue puts it on sendQueue.
        server.setQueueListener(() -> enqueueSend(server));
        // Queues the server once right away so that messages queued before the listener existed
        // are still picked up.
        enqueueSend(server);
    }

    public void removeServer(Server server) {
        // Clears the listener first so later queue changes no longer call enqueueSend, then fails
        // each pending message with NoRouteToServerException and marks the server disconnected
        // before it leaves the list.
        serverMutationQueue.runOrSubmit(() -> {
            server.setQueueListener(null);
            // fail all pending with no route to server
            server.failPendingMessages(new NoRouteToServerException(server.getServerAddress().toString()));
            server.setConnected(false);
            servers.remove(server);
        }).join();

        // Drops the server from sendQueue so the next drain pass does not poll it; the alias entry
        // is removed under the same lock.
        synchronized (sendQueue) {
            sendQueue.remove(server);
            aliasTable.remove(server.getServerAddress());
        }
    }

    public List<Server> getRoutedServers() {
        // Returns a copy, so callers cannot change the routing list through it.
        return new ArrayList<>(servers);
    }

    public void shutdown() {
        // Every server is marked disconnected before the list is cleared, and join waits for both
        // steps.
        serverMutationQueue.runOrSubmit(() -> {
            servers.forEach(s -> s.setConnected(false));
            servers.clear();
        }).join();

        // sendJobQueued is left as it is; a running drain pass finds the queue empty and clears
        // the flag itself.
        synchronized (sendQueue) {
            sendQueue.clear();
        }
    }

    /**
     * Each pass polls one server under the lock, sends at most one of its tasks outside the lock,
     * and requeues it if it still has work, so servers take turns. Example: with A holding two
     * tasks and B one, queued A then B, A sends task 1 and is requeued behind B, B sends, A sends
     * task 2, and the next empty poll clears sendJobQueued and ends the loop.
     */
    protected void sendNext() {
        Server sq;
        do {
            synchronized (sendQueue) {
                // With no default transport the pass ends at once and sendJobQueued stays set.
                if (transport == null) {
                    return;
                } else if (sendQueue.isEmpty()) {
                    // Clearing the flag in the same locked block that saw the queue empty means
                    // any later enqueueSend submits a fresh drain job.
                    sendJobQueued = false;
                    sq = null;
                } else {
                    sq = sendQueue.poll();
                }
            }

            if (sq != null) {
                // An empty result means the server had nothing left to take; the pending check
                // below still runs.
                Optional<MessageTask> optJob = sq.takeNext();
                if (optJob.isPresent()) {
                    MessageTask job = optJob.get();
                    // Tasks reporting invalid are skipped without a send; the MDC entry tags every
                    // log line from this send with the server's descriptive address and is removed
                    // when the try block exits.
                    if (job.isValid()) try (MDC.MDCCloseable ignored = MDC.putCloseable(
                        "gan-remote-gateway-name",
                        sq.getServerAddress().toDescriptiveString()
                    )) {
                        // Starts an outgoing tracking operation keyed by the message's diagnostic
                        // id and attaches it to the task.
                        final MessageStatTracker.MessageOperation op = outgoingTracker.newTask(
                            sq,
                            job.getMessage().getDiagnosticId()
                        );
                        job.setMessageOperation(op);

                        Transport<MessageTask<?>> selectedTransport = selectTransport(job, sq);
                        if (logger.isDebugEnabled()) {
                            logger.debug(
                                "Pulled job %d from queue '%s' for delivery to transport layer; message is bound for server '%s'"
                                    .formatted(
                                    job.taskId(),
                                    job.getMessage().getDiagnosticId().getSourceQueue(),
                                    sq.getServerAddress().toDescriptiveString()
                                )
                            );
                        }
                        // Hands the task to the transport under the registered alias, or under the
                        // server's own address when registerServer was given null.
                        CompletableFuture<Void> future = selectedTransport
                            .handle(aliasTable.getOrDefault(sq.getServerAddress(), sq.getServerAddress()), job);
                        // Only messages whose intent starts with _rpc: get a timeout, taken from
                        // the server's RPC return queue total; when it elapses the future fails
                        // and the task receives the error.
                        if (job.getMessage().getIntent().startsWith("_rpc:")) {
                            // add timeout for RPC
                            future = future.orTimeout(sq.rpcReturnQueue.getTotalTimeoutMS(), TimeUnit.MILLISECONDS);
                        }
                        // No executor is passed, so the outcome callback runs asynchronously on
                        // the common pool; an exception here comes from the transport or from the
                        // RPC timeout.
                        future.whenCompleteAsync((tm, ex) -> {
                            if (ex != null) {
                                job.error(ex);
                            } else {
                                job.deliveryAck();
                            }
                        });
                        // The meter and messageSent are marked as soon as the task is handed over,
                        // before delivery completes.
                        sq.getOutgoingMeter().mark();
                        job.messageSent();
                    } catch (Exception e) {
                        logger.error("Unexpected error while delivering message to the transport layer.", e);
                        job.error(e);
                    }
                }
                // Runs whether or not a task was taken or sent, so a server that still has pending
                // work is polled again later.
                if (sq.hasPending()) {
                    enqueueSend(sq);
                }
            }
        } while (sq != null);
    }

    /**
     * A server already waiting keeps its place in the queue; a new one goes to the back and
     * triggers maybeSchedule.
     */
    protected void enqueueSend(Server svr) {
        synchronized (sendQueue) {
            if (sendQueue.contains(svr)) {
                // no update necessary
                return;
            }
            sendQueue.add(svr);
            maybeSchedule();
        }
    }

    /**
     * Re-entrant on the sendQueue lock when called from enqueueSend, which already holds it.
     */
    protected void maybeSchedule() {
        synchronized (sendQueue) {
            if (!sendJobQueued) {
                sendJobQueued = true;
                service.submit(this::sendNext);
            }
        }
    }

    /**
     * Order of checks matters: ServerMessage data goes to the default transport whatever the
     * serializer. For protobuf servers, Stream, FileStreamAwareObject, ProtoStreamingMsg and a
     * ServiceResponse with a Stream result take the streaming transport, other ServiceResponses
     * the direct one, and any other data the direct one only if its codec can encode straight to
     * bytes. Servers with any other serializer, including null, get the default transport.
     */
    protected Transport<MessageTask<?>> selectTransport(MessageTask<?> job, Server server) {
        // data already encoded as a ServerMessage always goes through the non-Protobuf transport
        Object obj = job.getMessage().getData();
        if (obj instanceof ServerMessage) {
            logger.debug("Selecting non-Protobuf transport due to message data already encoded as ServerMessage");
            return transport;
        }

        // only servers using the protobuf serializer get a Protobuf transport
        if ("protobuf".equals(server.getSerializer())) {
            // streams need the Protobuf streaming transport; otherwise the codec must be able to
            // go directly to ProtoMsg bytes for the direct transport to be used
            var codec = MessageCodecFactory.get().getCodecEncoderFor(obj);
            if (obj instanceof Stream || obj instanceof FileStreamAwareObject) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Using Protobuf streaming transport for message object '%s'".formatted(obj));
                }
                return protoStreamingTransport;

            } else if (obj instanceof ProtoStreamingMsg) {
                logger.debug("Using Protobuf streaming transport for ProtoStreamingMsg");
                return protoStreamingTransport;

            } else if (obj instanceof ServiceResponse sr) {
                // For example, a ServiceResponse whose result is a plain value reaches
                // protoDirectTransport without the codec being asked.
                if (sr.getResult() instanceof Stream) {
                    logger.debug("Using Protobuf streaming transport for ServiceResponse, which is a Stream result");
                    return protoStreamingTransport;
                }

                logger.debug("Using Protobuf direct transport for ServiceResponse");
                return protoDirectTransport;

            } else if (codec.isDirectToBytesAvailable()) {
                if (logger.isDebugEnabled()) {
                    if (obj != null) {
                        logger.debug(
                            "Using Protobuf transport for message data class '%s' and object '%s'"
                                .formatted(obj.getClass(), obj)
                        );
                    } else {
                        logger.debug("Using Protobuf transport for null message data object");
                    }
                }
                // A null data object also reaches this branch when its codec reports
                // direct-to-bytes support.
                return protoDirectTransport;

            } else {
                // unsupported object
                throw new IllegalStateException(
                    "No Protobuf transport found for message object '%s' and codec '%s'".formatted(obj, codec)
                );
            }

        } else {
            logger.debug(String.format("Selecting non-Protobuf transport due to gateway '%s' that requires Java " +
                                           "serialization", server.getServerAddress().toDescriptiveString()));
            return transport;
        }
    }

}
