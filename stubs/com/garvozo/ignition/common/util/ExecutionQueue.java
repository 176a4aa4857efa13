// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.util;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Runs tasks one at a time in the order given. A task given to an idle queue runs at once on the calling thread;
 * otherwise it waits its turn and runs on the executor.
 */
public class ExecutionQueue {
    private final Executor executor;
    private final Queue<Runnable> waiting = new ArrayDeque<>();
    private boolean busy;

    public ExecutionQueue(Executor executor) {
        this.executor = executor;
    }

    /**
     * Returns a future completed once the task has run, exceptionally if it threw. A failed task does not stop the
     * queue.
     */
    public CompletableFuture<Void> runOrSubmit(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable job = () -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        };
        synchronized (waiting) {
            if (busy) {
                waiting.add(job);
                return done;
            }
            busy = true;
        }
        runThenNext(job);
        return done;
    }

    private void runThenNext(Runnable job) {
        job.run();
        Runnable next;
        synchronized (waiting) {
            next = waiting.poll();
            busy = next != null;
        }
        if (next != null) {
            executor.execute(() -> runThenNext(next));
        }
    }
}
