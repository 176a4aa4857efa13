package com.garvozo.metro.api;

/**
 * Told when a queue has new data to take.
 */
@FunctionalInterface
public interface QueueDataListener {
    /**
     * Carries no data; the listener has to take it from the queue.
     */
    void dataAvailable();
}
