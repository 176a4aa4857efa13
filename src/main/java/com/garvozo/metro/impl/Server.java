/*
 * Represents one remote gateway endpoint: the constructor builds a QueueManager and registers a
 * default, proxy, diagnostic info, long wait and call-results queue, each tagged with the server's
 * descriptive address. ServerInterface send, call, post, status and lifecycle methods delegate to
 * the default queue, while associated senders pull work through hasPending and takeNext on the
 * queue manager. Connection state changes through setConnected, setWaiting and setIncompatible,
 * and the listener is notified only when the state actually differs. Futures registered with
 * addConnectedFuture are completed and cleared on a transition made with isConnected true.
 * Per-call timings live in two maps backed by timers in a per-instance MetricRegistry, and
 * shutdown removes the meters, unregisters queues and drops the listener.
 */
package com.garvozo.metro.impl;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.MessageQueueStatus;
import com.garvozo.metro.api.MessageQueueType;
import com.garvozo.metro.api.MessageStatistics;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.QueueDataListener;
import com.garvozo.metro.api.QueuePriority;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.queues.AbstractQueue;
import com.garvozo.metro.impl.queues.QueueFactory;
import com.garvozo.metro.impl.queues.StandardQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;

/**
 * Implementation of a Server in the Metro model. A Server owns the message queues used to exchange messages with
 * a single remote destination, along with its connection state and message statistics.
 */
public class Server implements ServerInterface {

    /**
     * Address of the remote server this object stands for; it feeds log lines, meter names, each
     * queue's "server" property, getId and toString.
     */
    ServerId localServerAddress;

    /**
     * Holds every queue registered here or through createQueue; getQueue, getAvailableQueues,
     * hasPending and takeNext all read from it.
     */
    QueueManager qMgr;

    /**
     * Kept as the interface type rather than StandardQueue, and every ServerInterface send, status
     * and lifecycle call goes through it.
     */
    MessageQueueType defaultQueue;
    StandardQueue proxyQueue;
    StandardQueue diagnosticInfoQueue;
    StandardQueue rpcReturnQueue; // for rpc return messages
    StandardQueue longWaitQueue;

    Logger logger;
    /**
     * Written only by setConnected and setWaiting, and read by getState without synchronization.
     */
    ServerState state = ServerState.Defined_NeverConnected;
    /**
     * Futures waiting for the next transition into a connected state; every access synchronizes on
     * the list itself.
     */
    List<CompletableFuture<Void>> futures = new ArrayList<>();
    /**
     * A registry per Server, so meter and timer names only need to be unique within one instance.
     */
    MetricRegistry metricRegistry;
    Meter outgoingMeter;
    Meter incomingMeter;
    /**
     * Keyed by direction prefix plus diagnostic id, for example "i:" followed by the id string;
     * each map serves as its own lock.
     */
    Map<String, MessageStatistics> incomingStats = new HashMap<>();
    Map<String, MessageStatistics> outgoingStats = new HashMap<>();

    /**
     * Plain HashMap without locking; null values are never stored, so an empty Optional from
     * getServerMetaProp means the key is absent.
     */
    Map<String, String> serverMeta = new HashMap<>();

    // serialization format used with this server; "java" when not set
    String serializer;

    // whether messages relying on Java serialization may be exchanged with this server
    boolean allowsJavaSerialization = true;
    MessageStatTracker incomingTracker;

    ServerListener listener;

    /**
     * Random per instance, so two Server objects built for the same address can still be told
     * apart.
     */
    final UUID objectId = UUID.randomUUID();

    public MessageStatTracker getIncomingTracker() {
        return incomingTracker;
    }

    public Server(ServerId localServerAddress, ServerListener listener) {

        String loggerName = "Server";
        logger = MetroLoggers.getLogger(loggerName);
        this.listener = listener;
        this.localServerAddress = localServerAddress;

        metricRegistry = new MetricRegistry();
        outgoingMeter = metricRegistry.meter(
                String.format("GANConnection.Outgoing.MsgPerSec.%s", localServerAddress.toEncodedString())
        );
        incomingMeter = metricRegistry.meter(
                String.format("GANConnection.Incoming.MsgPerSec.%s", localServerAddress.toEncodedString())
        );
        incomingTracker = new MessageStatTracker(true, CentralManagerImpl.MSG_ROUTE_LOGGER);


        //Create the associated QueueManager and the default queue
        this.qMgr = new QueueManager(loggerName + ".QueueManager");
        // Each queue below gets name, friendlyName, description and server properties; all but the
        // default queue also set an explicit priority.
        QueueFactory factory = QueueFactory.get();

        // create and register the default queue
        Properties defaultQProps = new Properties();
        defaultQProps.setProperty("name", "_default_");
        defaultQProps.setProperty("friendlyName", "Default Queue");
        defaultQProps.setProperty("description", "Generic Gateway Network queue");
        defaultQProps.setProperty("server", localServerAddress.toDescriptiveString());
        // The default queue sets no priority, so it gets whatever the factory applies when none is
        // given.
        defaultQueue = factory.create(defaultQProps);
        qMgr.registerQueue(defaultQueue);

        // create and register the proxy queue
        Properties proxyProps = new Properties();
        proxyProps.setProperty("name", "_proxy_");
        proxyProps.setProperty("friendlyName", "Proxy Queue");
        proxyProps.setProperty("description", "Forwards requests through a proxy Gateway");
        proxyProps.setProperty("priority", QueuePriority.AboveNormal.name());
        proxyProps.setProperty("server", localServerAddress.toDescriptiveString());

        // The cast assumes the factory returns a StandardQueue for these properties; any other
        // type would throw ClassCastException here and abort construction.
        proxyQueue = (StandardQueue)factory.create(proxyProps);
        qMgr.registerQueue(proxyQueue);

        // create and register the diagnostic info queue
        Properties diagnosticInfoProps = new Properties();
        diagnosticInfoProps.setProperty("name", "diagnosticInfoQueue");
        diagnosticInfoProps.setProperty("friendlyName", "Diagnostic Info Queue");
        diagnosticInfoProps.setProperty("description", "Handles gateway network diagnostic information messages");
        diagnosticInfoProps.setProperty("priority", QueuePriority.Low.name());
        diagnosticInfoProps.setProperty("server", localServerAddress.toDescriptiveString());
        diagnosticInfoQueue = (StandardQueue)factory.create(diagnosticInfoProps);
        qMgr.registerQueue(diagnosticInfoQueue);

        // create and register the long wait queue, used for messages that can take up to an hour to deliver
        Properties longWaitProps = new Properties();
        longWaitProps.setProperty("name", "longWaitQueue");
        longWaitProps.setProperty("friendlyName", "Long Wait Queue");
        longWaitProps.setProperty("description", "Handles messages that take up to an hour to deliver");
        longWaitProps.setProperty("priority", QueuePriority.Low.name());
        longWaitProps.setProperty("server", localServerAddress.toDescriptiveString());
        longWaitQueue = (StandardQueue)factory.create(longWaitProps);
        qMgr.registerQueue(longWaitQueue);

        // create and register the rpcReturn queue
        Properties rpcReturnProps = new Properties();
        rpcReturnProps.setProperty("name", "_rpcReturn_");
        rpcReturnProps.setProperty("friendlyName", "Call Results Queue");
        rpcReturnProps.setProperty("description", "Handles results for remote service calls over the Gateway Network");
        rpcReturnProps.setProperty("priority", QueuePriority.Highest.name());
        rpcReturnProps.setProperty("server", localServerAddress.toDescriptiveString());
        rpcReturnQueue = (StandardQueue)factory.create(rpcReturnProps);
        qMgr.registerQueue(rpcReturnQueue);
    }

    // ====================  Status Inquiries  ============================================================================

    @Override
    public List<MessageQueue> getAvailableQueues() {
        // Builds a new list on each call, cast element by element to the public MessageQueue type.
        return qMgr.getAllQueues().stream()
                .map(mqt -> (MessageQueue)mqt)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<MessageQueue> getQueue(String queueId) {
        // Linear scan by id using equals, keeping the first match; an unknown or null id leaves
        // theQueue null and yields an empty Optional.
        MessageQueue theQueue = null;
        for (MessageQueue queue : qMgr.getAllQueues()) {
            if (queue.getId().equals(queueId)) {
                theQueue = queue;
                break;
            }
        }

        return Optional.ofNullable(theQueue);
    }

    @Override
    public Collection<MessageStatistics> getIncomingCallStatistics() {
        // Copies under the map's lock so callers iterate a snapshot while markCallStatistic keeps
        // writing.
        synchronized (incomingStats) {
            return new ArrayList<>(incomingStats.values());
        }
    }

    @Override
    public Collection<MessageStatistics> getOutgoingCallStatistics() {
        synchronized (outgoingStats) {
            return new ArrayList<>(outgoingStats.values());
        }
    }

    /**
     * Picks the map by direction and builds the key from a direction letter and the id, so an
     * incoming call with id "x" gets key "i:x". computeIfAbsent creates the entry once, with a
     * timer registered under that same key, and later calls with the same id and direction update
     * that one timer.
     */
    public void markCallStatistic(boolean incoming, DiagnosticIdentifier id, long durationMS) {
        Map<String, MessageStatistics> map = incoming ? incomingStats : outgoingStats;
        synchronized(map) {
            String key = String.format("%s:%s", incoming ? "i" : "o", id.toStringId());
            MessageStatistics stat = map.computeIfAbsent(key, k -> new MessageStatistics(id, metricRegistry.timer(k)));
            stat.getTimer().update(durationMS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Registered futures stay pending until a state change made with isConnected true completes
     * them.
     */
    public void addConnectedFuture(CompletableFuture<Void> future) {
        synchronized (futures) {
            futures.add(future);
        }
    }

    public void removeConnectedFuture(CompletableFuture<Void> future) {
        synchronized (futures) {
            futures.remove(future);
        }
    }

    @Override
    public MessageQueueStatus getStatus() {
        // Status reflects only the default queue, not the proxy or other queues.
        return defaultQueue.getStatus();
    }

    @Override
    public ServerState getState() {
        return state;
    }

    /**
     * Never marks the server incompatible.
     */
    public void setConnected(boolean isConnected) {
        setConnected(isConnected, false);
    }

    public void setSerializer(String serializer) {
        this.serializer = serializer;
    }

    /**
     * Falls back to "java" while no serializer has been set or after null was set.
     */
    public @NonNull String getSerializer() {
        if (serializer == null)
            return "java";
        else
            return serializer;
    }

    public void setAllowsJavaSerialization(boolean allowsJavaSerialization) {
        this.allowsJavaSerialization = allowsJavaSerialization;
    }

    public boolean allowsJavaSerialization() {
        return allowsJavaSerialization;
    }

    public void setIncompatible() {
        // Logs, then forces the Incompatible state; isConnected is false, so connected futures are
        // left pending.
        logger.error("Server '{}' platform version must be 8.0 or later to connect to this gateway", localServerAddress);
        setConnected(false, true);
    }

    public void setWaiting() {
        // The guard keeps repeated calls from notifying the listener more than once.
        if (ServerState.Waiting != this.state) {
            logger.debug("Setting server '{}' state to Waiting, now waiting for service enumeration results", localServerAddress);
            this.state = ServerState.Waiting;
            if (listener != null)
                listener.serverStateChanged(localServerAddress, this.state);
        }
    }

    /**
     * isIncompatible overrides isConnected when choosing the state. For example, (false, false)
     * gives NotConnected and (true, false) gives Connected.
     */
    public void setConnected(boolean isConnected, boolean isIncompatible) {

        ServerState newState;
        if (isIncompatible) {
            newState = ServerState.Incompatible;
        } else {
            newState = isConnected ? ServerState.Connected : ServerState.NotConnected;
        }

        // With no change there is no log, no listener call and no future completion, so a future
        // added while already Connected waits for a later transition back into Connected.
        if (newState != state) {
            logger.debug("Server '{}' state changed to '{}'", localServerAddress, newState);
            this.state = newState;

            if (listener != null)
                listener.serverStateChanged(localServerAddress, state);

            // Completion keys off the isConnected argument, not the computed newState.
            if (isConnected) {
                synchronized (futures) {
                    // complete runs dependent actions on this thread while the futures lock is
                    // held.
                    futures.forEach(future -> future.complete(null));
                    futures.clear();
                }
            }
        }
    }

    @Override
    public String getId() {
        // Built from the address's toString, not from its encoded string, with "_defaultQueue"
        // appended.
        return String.format("%s_defaultQueue", localServerAddress);
    }

    public ServerId getServerAddress() {
        return localServerAddress;
    }

    /**
     * To be used by associated Senders to quickly determine if this Server has any outgoing or incoming work.
     */
    public boolean hasPending() {
        // Covers every queue the manager holds, not just the default queue.
        return qMgr.hasPending();
    }

    public void setQueueListener(QueueDataListener listener) {
        qMgr.setQueueDataListener(listener);
    }

    /**
     * To be called by associated Senders when this Server has work to pull.
     */
    public Optional<MessageTask> takeNext() {
        // The queue manager chooses which queue supplies the next task.
        return qMgr.takeNext();
    }

    // =====================  Admin Function Currently Only Function For Queue Creation  ==================================
    @Override
    public MessageQueue createQueue(Properties queueProperties) {
        // Mutates the caller's Properties and overwrites any "server" value they set.
        queueProperties.setProperty("server", localServerAddress.toDescriptiveString());
        MessageQueueType ret = QueueFactory.get().create(queueProperties);
        qMgr.registerQueue(ret);
        return ret;
    }

    @Override
    public void destroyQueue(MessageQueue queue) {
        // The cast requires a queue implementing MessageQueueType, such as one returned by
        // createQueue or getAvailableQueues.
        qMgr.unregisterQueue((MessageQueueType)queue);
    }

    // =====================  Message Regulation Impl of Send and Receive  ================================================

    public void sendProxyMessage(Message proxyJob, BiConsumer<Boolean, Throwable> resultListener) {
        // Goes straight to the proxy queue, bypassing the default queue and its accepting state.
        proxyQueue.send(proxyJob, resultListener);
    }

    @Override
    public boolean isAccepting() {
        return defaultQueue.isAccepting();
    }

    @Override
    public java.util.concurrent.Future send(Message message, BiConsumer<Boolean, Throwable> resultListener) {
        return defaultQueue.send(message, resultListener);
    }

    @Override
    public <R> java.util.concurrent.Future call(Message message, BiConsumer<R, Throwable> resultListener) {
        return defaultQueue.call(message, resultListener);
    }

    @Override
    public void post(Message message) {
        defaultQueue.post(message);
    }

    @Override
    public void cancelAllPending() {
        defaultQueue.cancelAllPending();
    }

    public void failPendingMessages(Throwable cause) {
        // Fails the proxy queue first, then the default queue; other queues keep their pending
        // work.
        proxyQueue.failAllPending(cause);
        defaultQueue.failAllPending(cause);
    }

    @Override
    public void initialize() {
        // Only the default queue is initialized here; the other queues are not touched.
        defaultQueue.initialize();
    }

    @Override
    public void deInitialize() {
        defaultQueue.deInitialize();
    }

    @Override
    public String toString() {
        return localServerAddress.toEncodedString();
    }

    public Meter getOutgoingMeter() {
        return outgoingMeter;
    }

    public Meter getIncomingMeter() {
        return incomingMeter;
    }

    public void shutdown() {
        // These names must match the format used in the constructor, or the meters stay
        // registered.
        metricRegistry.remove(String.format("GANConnection.Incoming.MsgPerSec.%s",getServerAddress().toEncodedString()));
        metricRegistry.remove(String.format("GANConnection.Outgoing.MsgPerSec.%s",getServerAddress().toEncodedString()));
        qMgr.unregisterQueue(defaultQueue);
        qMgr.unregisterQueue(proxyQueue);
        qMgr.unregisterQueue(rpcReturnQueue);
        qMgr.unregisterQueue(longWaitQueue);
        // Once cleared, later state changes still update state but notify nobody.
        listener = null;
    }

    @Override
    public void updateQueueSettings(String queueId, Properties queueUpdates) {
        // An unknown id is ignored silently.
        MessageQueueType queue = qMgr.getQueue(queueId);
        if (queue == null)
            return;

        // The cast assumes every registered queue extends AbstractQueue, so a queue of another
        // type throws ClassCastException here.
        AbstractQueue q = (AbstractQueue)queue;
        q.applyPropertyChange(queueUpdates);
        // Re-registers the changed queue so the manager can refresh whatever it derived from the
        // old settings.
        qMgr.updateRegistration(q);
    }

    public UUID getObjectId() {
        return objectId;
    }

    public Optional<String> getServerMetaProp(String key) {
        // Read without locking, so it can race with setServerMetaProp on another thread.
        return Optional.ofNullable(serverMeta.get(key));
    }

    public void setServerMetaProp(String key, String value) {
        // A null value is dropped rather than stored, so it never removes or replaces an existing
        // entry.
        if (value != null) {
            serverMeta.put(key, value);
        }
    }

    /**
     * Holds both rate meters and every call-statistic timer created by markCallStatistic.
     */
    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }
}
