package com.garvozo.metro.api;

import com.codahale.metrics.MetricRegistry;

import java.util.Optional;

/**
 * A queue as its server's queue manager sees it: a priority, and the tasks it hands out.
 */
public interface MessageQueueType extends MessageQueue {

    QueuePriority getPriority();

    String getDisplayName();

    MetricRegistry getQueueRegistry();

    /**
     * Null clears the listener.
     */
    void setQueueDataListener(QueueDataListener listener);

    boolean hasPending();

    /**
     * Empty when the queue has no task to hand out.
     */
    Optional<MessageTask> takeNext();
}
