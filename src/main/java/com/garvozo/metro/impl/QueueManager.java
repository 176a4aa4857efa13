/*
 * Routes message tasks from many registered queues through one prioritizing manager, a
 * CounterPrioritizationManager built in the constructor. Each registered queue gets this object as
 * its data listener, so a queue's dataAvailable call reaches whichever listener was set here.
 * Callers poll hasPending and takeNext, which defer to the manager. The manager keeps one
 * round-robin holder per priority level and picks a level from counters that are updated after
 * each send. Queues are keyed by id for lookup and re-registration, and by their current priority
 * for removal.
 */
package com.garvozo.metro.impl;

import com.garvozo.metro.api.MessageQueueType;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.QueueDataListener;
import com.garvozo.metro.api.QueuePriority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class QueueManager implements QueueDataListener {

    private PrioritizationManager pm;
    private QueueDataListener listener;
    private Logger logger;

    public QueueManager(String loggerName) {
        this.logger = LogManager.getLogger(loggerName);
        pm = new CounterPrioritizationManager(logger);
    }

    public List<MessageQueueType> getAllQueues() {
        return pm.getAllQueues();
    }

    @Nullable
    public MessageQueueType getQueue(String queueId) {
        MessageQueueType queue = null;

        for (MessageQueueType mq : pm.getAllQueues()) {
            if (queueId.equals(mq.getId())) {
                queue = mq;
                break;
            }
        }

        return queue;
    }

    public void registerQueue(MessageQueueType queue) {
        // The queue is added to the manager before its listener is set and it is initialized.
        pm.registerQueue(queue);
        queue.setQueueDataListener(this);
        queue.initialize();
        logger.debug(String.format("Queue registered: '%s', priority: '%s'", queue.getId(), queue.getPriority()));
    }

    public void updateRegistration(MessageQueueType queue) {
        // Does not re-initialize the queue or reset its listener. The entry with the same id is
        // replaced by one under the queue's current priority.
        pm.registerQueue(queue);
        logger.debug(String.format("Queue registration updated: '%s', priority: '%s'", queue.getId(), queue.getPriority()));
    }

    public void unregisterQueue(MessageQueueType queue) {
        // Teardown runs only if the manager found and removed the queue. The counter manager
        // searches only the holder for the queue's current priority, so a priority change needs
        // updateRegistration first.
        if (pm.removeQueue(queue)) {
            queue.cancelAllPending();
            queue.setQueueDataListener(null);
            queue.deInitialize();
            logger.debug("Queue unregistered: " + queue.getId());
        }
    }

    public boolean hasPending() {
        return pm.hasPending();
    }

    public Optional<MessageTask> takeNext() {
        return pm.takeNext();
    }

    /**
     * Synchronized together with dataAvailable so a notification sees either the old listener or
     * the new one, and never a half-published value.
     */
    public synchronized void setQueueDataListener(QueueDataListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void dataAvailable() {
        if (listener != null) {
            listener.dataAvailable();
        }
    }


    /**
     * Strategy for picking the next task across registered queues. takeNext returns empty when no
     * queue yields a task.
     */
    protected interface PrioritizationManager {

        boolean hasPending();

        Optional<MessageTask> takeNext();

        void registerQueue(MessageQueueType queue);

        boolean removeQueue(MessageQueueType queue);

        List<MessageQueueType> getAllQueues();
    }


    /**
     * Keeps every queue in one synchronized list with no priority levels and walks it in turn.
     */
    protected static class RoundRobinPrioritizationManager implements PrioritizationManager {
        private List<MessageQueueType> queues = Collections.synchronizedList(new ArrayList<>());
        private int roundRobinPos = 0;

        private Logger logger;

        public RoundRobinPrioritizationManager(Logger logger) {
            this.logger = logger;
        }

        @Override
        public List<MessageQueueType> getAllQueues() {
            return queues;
        }

        @Override
        public void registerQueue(MessageQueueType mq) {
            queues.add(mq);
        }

        @Override
        public boolean removeQueue(MessageQueueType mq) {
            return queues.remove(mq);
        }

        @Override
        public Optional<MessageTask> takeNext() {
            if (!queues.isEmpty()) {
                // The position is advanced before reading, so with pos 0 and three queues the
                // first call checks index 1. The loop ends after a full circuit back to
                // startingPos, or once the list has shrunk to startingPos or fewer entries.
                int startingPos = roundRobinPos;

                do {
                    MessageQueueType mq;
                    synchronized (queues) {
                        roundRobinPos = (roundRobinPos + 1) % queues.size();
                        mq = queues.get(roundRobinPos);
                    }

                    if (mq.hasPending()) {
                        logger.trace("Taking from: " + mq.getId());
                        return mq.takeNext();
                    }

                } while (roundRobinPos != startingPos && startingPos < queues.size());
            }

            logger.trace("No data available in queues.");
            return Optional.empty();
        }

        @Override
        public boolean hasPending() {
            // Iterating a synchronized list must hold its lock, or a concurrent add or remove
            // could break the iteration.
            synchronized (queues) {
                for (MessageQueueType mq : queues) {
                    if (mq.hasPending()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }


    /**
     * Highest is always served first. Otherwise AboveNormal leads until its counter hits 0, then
     * Normal leads while it has pending tasks, and Low leads once both are spent or Normal has
     * nothing pending. With every level busy, the sends run
     * AN AN N AN AN N AN AN L and then repeat: 6 AboveNormal, 2 Normal and 1 Low in every 9.
     */
    protected static class CounterPrioritizationManager implements PrioritizationManager {

        /**
         * Sends a level may make before lower levels get a turn; see updateForLastSent.
         */
        protected static final int ABOVE_NORMAL_COUNTER = 2;
        protected static final int NORMAL_COUNTER = 2;
        protected static final int LOW_COUNTER = 1;

        protected static final QueuePriority[] ORDER_AN_FIRST = {QueuePriority.AboveNormal, QueuePriority.Normal, QueuePriority.Low};
        protected static final QueuePriority[] ORDER_N_FIRST = {QueuePriority.Normal, QueuePriority.AboveNormal, QueuePriority.Low};
        protected static final QueuePriority[] ORDER_L_FIRST = {QueuePriority.Low, QueuePriority.AboveNormal, QueuePriority.Normal};

        int anCounter = ABOVE_NORMAL_COUNTER;
        int nCounter = NORMAL_COUNTER;
        int lCounter = LOW_COUNTER;

        /**
         * One holder per QueuePriority value, indexed by ordinal.
         */
        CircularMsgQueueTypeQueue[] prioQueues;

        Logger logger;

        public CounterPrioritizationManager(Logger logger) {
            this.logger = logger;
            prioQueues = new CircularMsgQueueTypeQueue[QueuePriority.values().length];

            for (int i = 0; i < prioQueues.length; i++) {
                prioQueues[i] = new CircularMsgQueueTypeQueue(logger);
            }
        }

        @Override
        public List<MessageQueueType> getAllQueues() {
            // A new list on each call, grouped in priority ordinal order; changing it does not
            // affect registration.
            List<MessageQueueType> ret = new ArrayList<>();

            for (CircularMsgQueueTypeQueue q : prioQueues) {
                List<MessageQueueType> ql = q.getQueues();
                if (CollectionUtils.isNotEmpty(ql)) {
                    ret.addAll(ql);
                }
            }

            return ret;
        }

        @Override
        public synchronized void registerQueue(MessageQueueType mq) {
            // Iterates over copies returned by getQueues, so removing inside the loop is allowed.
            // This leaves at most one entry per id, so a queue whose priority changed moves.
            for (CircularMsgQueueTypeQueue holder : prioQueues) {
                for (MessageQueueType queue : holder.getQueues()) {
                    if (queue.getId().equals(mq.getId())) {
                        holder.remove(queue);
                    }
                }
            }
            prioQueues[mq.getPriority().ordinal()].add(mq);
        }

        @Override
        public synchronized boolean removeQueue(MessageQueueType mq) {
            // Looks only in the bucket for the queue's current priority and returns false if the
            // queue is not there.
            return prioQueues[mq.getPriority().ordinal()].remove(mq);
        }

        @Override
        public boolean hasPending() {
            // Not synchronized on the manager; each holder's hasPending locks only that holder.
            for (int i = 0; i < prioQueues.length; i++) {
                if (prioQueues[i].hasPending()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Optional<MessageTask> takeNext() {

            // Highest priority queues are always served first
            Optional<MessageTask> job = prioQueues[QueuePriority.Highest.ordinal()].takeNext();

            if (job.isPresent()) {
                return job;
            }

            QueuePriority[] order = getPreferredOrder();
            // The initial value is never used for counting, because updateForLastSent runs only
            // when the loop found a job and so assigned sentLevel.
            QueuePriority sentLevel = QueuePriority.AboveNormal;
            int i = 0;

            // Tries the levels in preferred order and stops at the first that yields a task, so
            // counters are charged to the level actually served. For example, with ORDER_N_FIRST
            // and Normal empty, an AboveNormal send updates the AboveNormal counter.
            while (!job.isPresent() && i < order.length) {
                sentLevel = order[i];
                job = prioQueues[sentLevel.ordinal()].takeNext();
                i++;
            }

            if (job.isPresent()) {
                updateForLastSent(sentLevel);
            }
            return job;
        }


        protected QueuePriority[] getPreferredOrder() {
            // With anCounter at 0 and nCounter still positive, Low leads anyway if Normal has
            // nothing pending.
            if (anCounter > 0) {
                return ORDER_AN_FIRST;
            } else if (nCounter > 0 && prioQueues[QueuePriority.Normal.ordinal()].hasPending()) {
                return ORDER_N_FIRST;
            } else {
                return ORDER_L_FIRST;
            }
        }

        /**
         * An AboveNormal send uses up one of its turns. A Normal send uses up one Normal turn and
         * restores the AboveNormal budget. Any other level, in practice Low, restores both
         * budgets. Starting from 2 and 2, the counters go AN to 1/2, AN to 0/2, N to 2/1, and so
         * on, until a Low send resets them to 2/2.
         */
        protected void updateForLastSent(QueuePriority prio) {

            switch (prio) {
                case AboveNormal:
                    anCounter--;
                    break;

                case Normal:
                    nCounter--;
                    anCounter = ABOVE_NORMAL_COUNTER;
                    break;

                default:
                    anCounter = ABOVE_NORMAL_COUNTER;
                    nCounter = NORMAL_COUNTER;
            }
        }

        protected void resetCounters() {
            anCounter = ABOVE_NORMAL_COUNTER;
            nCounter = NORMAL_COUNTER;
            lCounter = LOW_COUNTER;
        }

        /**
         * Maps the counters to the level that would lead. nCounter is checked first, so a spent
         * Normal budget reports Low whatever anCounter holds.
         */
        protected QueuePriority getStartingPriority() {
            if (nCounter <= 0) {
                return QueuePriority.Low;
            } else if (anCounter <= 0) {
                return QueuePriority.Normal;
            }

            return QueuePriority.AboveNormal;
        }
    }


    /**
     * Round-robin holder for the queues of one priority level. Every method locks the holder, so
     * pos and the list change together.
     */
    protected static class CircularMsgQueueTypeQueue {
        private List<MessageQueueType> queues = new ArrayList<>();
        private int pos = 0;
        Logger logger;

        public CircularMsgQueueTypeQueue(Logger logger) {
            this.logger = logger;
        }

        public synchronized boolean hasPending() {
            for (MessageQueueType q : queues) {
                if (q.hasPending()) {
                    return true;
                }
            }
            return false;
        }

        public synchronized List<MessageQueueType> getQueues() {
            // Returns a copy, so callers may iterate while add or remove runs.
            return new ArrayList<>(queues);
        }


        public synchronized void add(MessageQueueType mq) {
            queues.add(mq);
        }

        public synchronized boolean remove(MessageQueueType mq) {
            boolean ret = queues.remove(mq);

            if (queues.isEmpty()) {
                pos = 0;
            } else {
                // Keeps pos a valid index after a removal. With three queues and pos 2, removing
                // one leaves size 2, and pos becomes 0.
                pos = pos % queues.size();
            }
            return ret;
        }

        public synchronized boolean isEmpty() {
            return queues.isEmpty();
        }


        public synchronized Optional<MessageTask> takeNext() {

            if (isEmpty()) {
                return Optional.empty();
            }

            Optional<MessageTask> nextJob = null;
            // Each queue is checked at most once per call. pos advances past every queue checked,
            // the serving one included, so with [A, B, C] and pos 1, B serves and the next call
            // starts at C. A queue whose hasPending is true may still return empty, and then the
            // walk goes on.
            int startingPos = pos;

            do {
                MessageQueueType mq = queues.get(pos);
                if (mq.hasPending()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(String.format("Taking from queue '%s', priority: '%s'", mq.getId(), mq.getPriority()));
                    }
                    nextJob = mq.takeNext();
                }

                pos = (pos + 1) % queues.size();

            } while (pos != startingPos && (nextJob == null || !nextJob.isPresent()));
            // nextJob stays null when no queue reported pending.
            return nextJob == null ? Optional.empty() : nextJob;
        }
    }
}
