package com.garvozo.metro.impl.broadcast;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.MetroExecutors;
import com.garvozo.metro.impl.Server;
import com.garvozo.metro.impl.services.ServiceManagerImpl;
import com.garvozo.metro.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This class handles the work of listening for incoming event messages and performing
 * local dispatch.
 * <p>
 * Listeners can be registered with unique keys/names via <code>registerBroadcastEventListener</code>.
 * When events are received, they are dispatched to every listener registered for the event's topic.
 * <p>
 * The inbound event handler listens via <code>BroadcastEventsService</code>.
 */
public class BroadcastEventDispatcher {
    public static final String INTENT_NAME = "RemoteEventDispatchHandler";

    public static String METRIC_RETRY_MSGS = "gateway-network.retryMsgs";

    /**
     * Used both as the first delay and as the gap between retry rounds, measured from the end of
     * one round to the start of the next.
     */
    private static final int RETRY_SECS = 90;

    private final CentralManagerImpl centralManager;
    private final ServiceManagerImpl serviceManager;
    private final LoggerEx logger = LoggerEx.newBuilder().build("metro.BroadcastEventDispatcher");

    /**
     * Maps topic to a map of listener id to listener. The outer map is concurrent, and each inner
     * map is guarded by its own monitor.
     */
    private final ConcurrentHashMap<String, HashMap<String, BroadcastEventListener>> remoteEventListeners;

    private volatile boolean running = false;
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Holds the pending retries. Every access synchronizes on this list, and the same lock also
     * guards scheduledFuture.
     */
    private final ArrayList<Retry> retryList;

    public BroadcastEventDispatcher(CentralManagerImpl centralManager) {
        this.centralManager = centralManager;
        this.serviceManager = (ServiceManagerImpl) centralManager.getServiceManager();
        remoteEventListeners = new ConcurrentHashMap<>();
        retryList = new ArrayList<>();

        // Reports the number of pending retries, read under the same lock that all writers use.
        centralManager.getMetricRegistry().registerGauge(METRIC_RETRY_MSGS, () -> {
            synchronized (retryList) {
                return retryList.size();
            }
        });

        ServerListener serverListener = new ServerListener() {
            @Override
            public void serverStateChanged(ServerId server, ServerState state) {
                // When a gateway drops, its pending retries are discarded rather than counted
                // down, so a reconnect does not replay them.
                if (ServerState.NotConnected == state) {
                    logger.debugf("Gateway '%s' is no longer connected, its retry messages are being purged", server.toDescriptiveString());
                    synchronized (retryList) {
                        List<Retry> toRemove = retryList.stream()
                            .filter(retry -> retry.serverId.equals(server))
                            .toList();

                        retryList.removeAll(toRemove);
                    }
                }
            }
        };
        centralManager.addServerListener(serverListener);
    }

    public void registerBroadcastEventListener(String topic,
        String listenerId,
        BroadcastEventListener remoteEventListener) {
        // computeIfAbsent creates the per-topic map atomically, so two concurrent registrations
        // for a new topic share one map. A second registration with the same listenerId on a topic
        // replaces the first.
        HashMap<String, BroadcastEventListener> map = remoteEventListeners
            .computeIfAbsent(topic, key -> new HashMap<>());
        synchronized (map) {
            map.put(listenerId, remoteEventListener);
        }
    }

    /**
     * Unknown topics or ids are ignored. A per-topic map that becomes empty is kept.
     */
    public void unregisterBroadcastEventListener(String topic, String listenerId) {
        HashMap<String, BroadcastEventListener> map = remoteEventListeners.get(topic);
        if (map != null) {
            synchronized (map) {
                map.remove(listenerId);
            }
        }
    }

    public void startup() {
        serviceManager.registerService(BroadcastEventsService.class, new BroadcastEventServiceImpl());
        running = true;
    }

    public void shutdown() {
        running = false;
        // Emptying the list lets the retry task, if one is scheduled, cancel itself on its next
        // run.
        synchronized (retryList) {
            retryList.clear();
        }
        remoteEventListeners.clear();
        serviceManager.unregisterService(BroadcastEventsService.class);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Iterate over known running gateways and emit this event. We cannot know that the event will
     * be received, so this fire-and-forget call is best for informational messages and can have at-most-once
     * semantics.
     *
     * @param topic A short identifier for the event. Clients can subscribe specifically to this topic
     *              rather than processing every message for all topics.
     * @param messageDescr Used solely for logging purposes. The event will not be retried.
     * @param payload A Map of data defined by the client. Clients can rely on this map to have consistent
     *                data types and should store keys in public String constants.
     */
    public void broadcastEvent(@NonNull String topic, @Nullable String messageDescr, @NonNull HashMap<String, Object> payload) {
        broadcastEvent(topic, messageDescr, payload, -1);
    }

    /**
     * Iterate over known running gateways and emit this event. If the event cannot be received now and
     * retry is requested, the message will be reattempted for a finite number of period attempts. Retrying
     * an event leads to an at-least-once interpretation.
     *
     * @param topic A short identifier for the event. Clients can filter to receive those events for which they
     *              subscribe rather than processing every message for all topics.
     * @param messageDescr Used solely for logging purposes.
     * @param payload A Map of data defined by the client. Clients can rely on this map to have consistent
     *                data types and should store keys in public String constants.
     * @param retryCount Number of times the event should be attempted if a failure occurs. A value of zero
     *                   (0) will prevent retry but treat subsequent retries of the same event as the same.
     *                   A value of negative (-1) will prevent retry and treat subsequent repeat messages
     *                   as separate.
     */
    public void broadcastEvent(@NonNull String topic, @Nullable String messageDescr, @NonNull HashMap<String, Object> payload, int retryCount) {
        // Only gateways in the Connected state whose role is not redundant are targeted.
        List<ServerId> runningServers = centralManager.getKnownServers().stream()
            .map((id) -> (Server) centralManager.getServer(id))
            .filter(server -> ServerState.Connected == server.getState())
            .map(server -> server.getServerAddress())
            .filter(address -> {
                return !address.getRole().isRedundant();
            })
            .toList();

        var localServerId = centralManager.getServerAddress();

        for (var serverId : runningServers) {
            // A gateway without the service is skipped, and no retry is queued for it whatever
            // retryCount says.
            ServiceState remoteService = serviceManager.checkServiceAvailability(serverId, BroadcastEventsService.class);

            if (ServiceState.Available != remoteService) {
                logger.debugf("BroadcastEventsService not available for gateway '%s', skipping gateway.", serverId.toDescriptiveString());
            } else {
                // Each target gets its own record, but all of them share the caller's payload map.
                // Records compare by topic and payload, so equal events to the same gateway count
                // as one retry entry.
                var event = new BroadcastEvent(topic, payload);
                asyncDispatch(localServerId, serverId, event, messageDescr, retryCount);
            }
        }
    }

    /**
     * Starts the periodic retry task at most once. The check and the assignment happen under the
     * retryList lock, so concurrent failures cannot schedule two tasks.
     */
    protected void maybeScheduleRetryExecutor() {
        synchronized (retryList) {
            if (scheduledFuture == null) {
                logger.debugf("Scheduling retry executor, next retry attempt will run in %d seconds", RETRY_SECS);
                scheduledFuture = MetroExecutors.SharedScheduled.scheduleWithFixedDelay(() -> {
                    retryDispatch();
                }, RETRY_SECS, RETRY_SECS, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Sends one event and handles the outcome in the callback. On failure, a count above 0 queues
     * the event once per gateway and event, and 0 drops the entry as the final attempt. A count of
     * -1 never touches the retry list. On success any matching entry is removed. With retryCount
     * 3, the first failure queues the entry at 3, and later rounds resend with 2, 1 and 0, so
     * there are at most four attempts.
     */
    protected void asyncDispatch(ServerId localServerId, ServerId remoteServerId, BroadcastEvent event, String messageDescr, int retryCount) {
        var args = new Object[] { localServerId, event };

        logger.debugf("Broadcast message for topic '%s' with description '%s' dispatched to gateway '%s'",
            event.topic(), messageDescr, remoteServerId.toDescriptiveString());

        centralManager.getServiceManager().invokeAsync(remoteServerId, BroadcastEventsService.class, "handleEvent", args, (ret, e) -> {
            if (e != null) {
                String descr = StringUtils.isBlank(messageDescr) ? "Unknown" : messageDescr;

                Object[] errArgs = new Object[] {
                    event.topic(),
                    descr,
                    remoteServerId.toDescriptiveString(),
                    retryCount
                };

                if (retryCount > 0) {
                    logger.warnf("Message for topic '%s' with description '%s' could not be sent to gateway '%s'. Retry attempt(s) remaining: %d", errArgs, e);

                    synchronized (retryList) {
                        // A retry round resends with the decremented count, so its entry is found
                        // here and not added again.
                        boolean exists = retryList.stream()
                            .filter(retry -> remoteServerId.equals(retry.serverId) && event.equals(retry.event))
                            .findFirst()
                            .isPresent();

                        if (!exists) {
                            retryList.add(new Retry(remoteServerId, event, descr, retryCount));
                        }
                    }

                    maybeScheduleRetryExecutor();
                } else if (retryCount == 0) {
                    synchronized (retryList) {
                        Optional<Retry> existing = retryList.stream()
                            .filter(retry -> remoteServerId.equals(retry.serverId) && event.equals(retry.event))
                            .findFirst();

                        if (existing.isPresent()) {
                            retryList.remove(existing.get());
                        }
                    }

                    logger.errorf("Message for topic '%s' with description '%s' could not be sent to gateway '%s'. No more retry attempts remain.", errArgs, e);
                } else {
                    logger.errorf("Message for topic '%s' with description '%s' could not be sent to gateway '%s'", errArgs, e);
                }
            } else {
                // Sends with -1 never create entries, so there is nothing to remove.
                if (retryCount != -1) {
                    synchronized (retryList) {
                        Optional<Retry> existing = retryList.stream()
                            .filter(retry -> remoteServerId.equals(retry.serverId) && event.equals(retry.event))
                            .findFirst();

                        if (existing.isPresent()) {
                            retryList.remove(existing.get());
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs every RETRY_SECS. An empty list cancels the task, and the next failure schedules it
     * again. Otherwise every entry is counted down and resent. Entries leave the list only through
     * the send callbacks, the disconnect listener or shutdown.
     */
    protected void retryDispatch() {
        synchronized(retryList) {
            if (retryList.isEmpty() && (scheduledFuture != null)) {
                logger.debug("No messages need to be retried, retry executor is being cancelled");
                scheduledFuture.cancel(true);
                scheduledFuture = null;
            } else {
                ServerId localServerId = centralManager.getServerAddress();

                for (var retry : retryList) {
                    // The count is decremented before sending so the callback sees the attempts
                    // left after this one. At 0, a failure removes the entry.
                    retry.remainingAttempts--;
                    logger.debugf("Retrying broadcast message. Remote gateway='%s', topic='%s', descr='%s', remainingAttempts=%d",
                        retry.serverId.toDescriptiveString(), retry.event.topic(), retry.eventDescr, retry.remainingAttempts);
                    asyncDispatch(localServerId, retry.serverId, retry.event, retry.eventDescr, retry.remainingAttempts);
                }
            }
        }
    }

    protected class BroadcastEventServiceImpl implements BroadcastEventsService {
        public static final int SERVICE_VERSION = 1;

        @Override
        public void handleEvent(ServerId sourceServerAddr, BroadcastEvent obj) {
            HashMap<String, BroadcastEventListener> map = remoteEventListeners.get(obj.topic());

            if (map == null) {
                logger.debugf("No BroadcastEventListeners found for topic '%s'", obj.topic());
            } else {
                List<BroadcastEventListener> listeners;
                synchronized (map) {
                    // The listeners are snapshotted so they run without holding the map lock and
                    // may register or unregister during dispatch.
                    listeners = new ArrayList<>(map.values());
                }
                listeners.forEach((listener) -> {
                    // A failing listener is logged and does not stop the remaining listeners.
                    try {
                        listener.handleEvent(sourceServerAddr, obj);
                    } catch (Exception e) {
                        logger.warn("Exception thrown by BroadcastEventListener for topic '%s'".formatted(obj.topic()), e);
                    }
                });
            }
        }
    }

    private static class Retry {
        final ServerId serverId;
        final BroadcastEvent event;
        final String eventDescr;
        int remainingAttempts;

        private Retry(ServerId serverId, BroadcastEvent event, String eventDescr, int remainingAttempts) {
            this.serverId = serverId;
            this.event = event;
            this.eventDescr = eventDescr;
            this.remainingAttempts = remainingAttempts;
        }
    }
}
