/*
 * Process-wide thread pools: an unbounded cached pool for general work, a scheduled pool with
 * three core threads, and a single-thread scheduled executor, each built with a named thread
 * factory.
 */
package com.garvozo.metro.impl;

import com.garvozo.ignition.common.execution.TPC;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Shared thread pools.
 */
public class MetroExecutors {

    public static final ExecutorService SharedExecutor =
        Executors.newCachedThreadPool(TPC.newThreadFactory("shared-executor", "Gateway Network"));
    public static final ScheduledExecutorService SharedScheduled =
        Executors.newScheduledThreadPool(3, TPC.newThreadFactory("shared-scheduled-executor", "Gateway Network"));
    public static final ScheduledExecutorService SharedSingleThreadExecutor =
        Executors.newSingleThreadScheduledExecutor(TPC.newThreadFactory("single-executor", "Gateway Network"));

}
