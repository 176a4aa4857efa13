package com.garvozo.metro.api;

/**
 * Counts and rates of a queue.
 */
public interface MessageQueueStatus {

    int getPendingTasks();

    int getOutstandingTasks();

    /**
     * Kept apart from getTotalCount, which counts all tasks and not just those that succeeded.
     */
    long getSuccessCount();

    long getTotalCount();

    double getInsertRate();

    double getSentRate();

    /**
     * In nanoseconds.
     */
    double getAvgSendDuration();

    boolean isPaused();
}
