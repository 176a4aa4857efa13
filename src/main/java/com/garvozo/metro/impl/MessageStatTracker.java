/*
 * Tracks message operations in flight and times them. newTask builds a MessageOperation, which
 * records its start time on creation, and adds it to a shared list under that list's lock. close
 * removes it, records the duration on the server when there is one, and logs it, so
 * getCurrentOperations lists only operations not yet closed. The incoming flag given at
 * construction decides whether a server's incoming meter is marked at start and how logs and call
 * statistics label each operation.
 */
package com.garvozo.metro.impl;

import com.garvozo.metro.api.DiagnosticIdentifier;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public class MessageStatTracker {

    /**
     * Guarded by synchronizing on the list; each operation is added when created and removed on
     * its first close.
     */
    private List<MessageOperation> executingTasks;

    private Logger logger;

    private boolean incoming;

    public MessageStatTracker(boolean incoming, Logger logger) {
        this.executingTasks = new LinkedList<>();
        this.logger = logger;
        this.incoming = incoming;
    }

    private MessageOperation registerIncomingTask(@Nullable Server sender, DiagnosticIdentifier id) {
        MessageOperation task;
        synchronized (executingTasks) {
            task = new MessageOperation(sender, id);
            executingTasks.add(task);
        }
        return task;
    }

    private void unregisterIncomingTask(MessageOperation task) {
        synchronized (executingTasks) {
            executingTasks.remove(task);
        }
    }

    /**
     * Copies under the lock and wraps the copy, so callers iterate a snapshot that later starts
     * and closes do not change.
     */
    public Collection<MessageOperation> getCurrentOperations() {
        synchronized (executingTasks) {
            return Collections.unmodifiableList(new ArrayList<>(executingTasks));
        }
    }

    /**
     * Delegates to registerIncomingTask for both incoming and outgoing trackers; the direction
     * comes only from this tracker's incoming flag.
     */
    public MessageOperation newTask(Server server, DiagnosticIdentifier id) {
        return registerIncomingTask(server, id);
    }

    /**
     * Inner class, so each operation reads its tracker's logger and incoming flag.
     */
    public class MessageOperation implements Closeable {

        Server server;

        DiagnosticIdentifier task;
        /**
         * Measured with nanoTime so durations do not follow wall-clock changes; a nanoEnd of zero
         * means the operation is not yet closed.
         */
        long nanoStart = System.nanoTime();
        long nanoEnd = 0;

        private boolean isClosed = false;

        public MessageOperation(Server sender, DiagnosticIdentifier task) {
            this.server = sender;
            this.task = task;

            if (server != null && incoming) {
                server.getIncomingMeter().mark();
            }

            if (logger.isTraceEnabled()) {
                logger.trace(String.format("[%s] START - task %s", incoming ? "incoming" : "outgoing", task));
            }
        }

        public DiagnosticIdentifier getId() {
            return task;
        }

        /**
         * Measures up to now before close and up to nanoEnd after it. Example: a start of
         * 1,000,000 ns and an end of 3,500,000 ns gives 2 ms, since toMillis truncates.
         */
        public long getDurationMS() {
            long now = (nanoEnd > 0) ? nanoEnd : System.nanoTime();
            return TimeUnit.NANOSECONDS.toMillis(now - nanoStart);
        }

        /**
         * The new id is the one close later uses for the call statistic and the log lines.
         */
        public void updateId(DiagnosticIdentifier id) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("[%s] ID UPDATE: %s -> %s", incoming ? "incoming" : "outgoing", task, id));
            }
            this.task = id;
        }

        public Optional<String> getGatewayName() {
            return server != null ? Optional.of(server.getServerAddress().toDescriptiveString()) : Optional.empty();
        }

        /**
         * A second or later call returns at once; isClosed is set only after the unregistering,
         * statistic and logging are done.
         */
        @Override
        public void close() {
            if (isClosed) {
                return;
            }

            // nanoEnd is set before getDurationMS so the reported duration is fixed at the moment
            // of closing.
            nanoEnd = System.nanoTime();

            unregisterIncomingTask(this);

            long durationMS = getDurationMS();

            // Operations without a server are still unregistered and logged but record no call
            // statistic.
            if (server != null) {
                server.markCallStatistic(incoming, task, durationMS);
            }

            if (logger.isTraceEnabled()) {
                String id = task.getProtoId();
                // A null proto id drops the Message[...] prefix from the log line.
                id = (id == null) ? "" : "Message[" + id + "] ";
                logger.trace(String.format("%sFINISH %s task %s in %d ms", id, incoming ? "incoming" : "outgoing", task,
                                           durationMS
                ));
            }

            if (logger.isDebugEnabled()) {
                String id = task.getProtoId();
                id = (id == null) ? "" : "Message[" + id + "] ";
                logger.debug(String.format("%sCompleted %s call '%s' in %d ms", id, incoming ? "incoming" : "outgoing",
                                           task.toFriendlyName(), durationMS
                ));
            }

            isClosed = true;
        }
    }

    /**
     * Pairs an id with a nanoTime start; its duration is always measured up to the current time.
     */
    public static class OperationStatus {

        private DiagnosticIdentifier id;
        private long startNano;

        protected OperationStatus(DiagnosticIdentifier id, long startNano) {
            this.id = id;
            this.startNano = startNano;
        }

        public DiagnosticIdentifier getId() {
            return id;
        }

        public long getDurationMS() {
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNano);
        }
    }
}
