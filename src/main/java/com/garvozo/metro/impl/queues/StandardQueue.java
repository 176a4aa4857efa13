/*
 * StandardQueue keeps tasks in a size-capped FIFO waiting list, hands them out through takeNext
 * into an outstanding list, and fails any that wait too long. enqueue wraps each task in a
 * TaskHolder and registers a completion callback that calls remove, which clears the holder from
 * every list and may fire data-available. A checker scheduled one second ahead on a shared
 * scheduler reads the timeout list from its head and errors expired tasks, rescheduling while
 * entries remain. The queuedJobs monitor guards both the waiting and outstanding lists,
 * timeoutQueue has its own monitor, and timeoutScheduled keeps at most one checker run pending.
 */
package com.garvozo.metro.impl.queues;

import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.MessageQueueStatus;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.QueuePriority;
import com.garvozo.metro.api.ex.QueueNotAcceptingException;
import com.garvozo.metro.api.ex.TimeoutExpiredException;
import com.garvozo.metro.impl.MetroExecutors;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class StandardQueue extends AbstractQueue {

    /**
     * Any negative cap, not just this value, is treated as unlimited by underMaxOutstandingLimit.
     */
    public static final int OUTSTANDING_NO_LIMIT = -1;

    private int maxSize = 1000;
    /**
     * Longest time a task may wait before takeNext marks it sent; zero or less turns this check
     * off.
     */
    private long sendTimeoutMS; // ms

    /**
     * Used in place of a message timeout of zero; zero or less here turns the overall check off
     * for such tasks.
     */
    private long totalTimeoutMS;

    private int maxOutstanding = OUTSTANDING_NO_LIMIT;

    /**
     * Its monitor also guards outstandingJobs and the counters updated in remove.
     */
    protected final LinkedList<TaskHolder> queuedJobs;
    /**
     * Holds tasks handed out by takeNext until they complete; its size is compared against
     * maxOutstanding.
     */
    protected Queue<TaskHolder> outstandingJobs;
    /**
     * Kept in enqueue order under its own monitor; processTimeouts only ever inspects the head.
     */
    protected Queue<TaskHolder> timeoutQueue;

    long totalCount = 0;
    long successCount = 0;

    String displayName;
    String description;
    String server;

    public StandardQueue(String id, QueuePriority priority, Properties properties) {
        super(id, priority);

        queuedJobs = new LinkedList<>();
        outstandingJobs = new LinkedList<>();
        this.timeoutQueue = new LinkedList<>();

        // A missing key falls back to the default, while a non-numeric value makes the constructor
        // throw NumberFormatException.
        this.maxSize = Integer.parseInt(properties.getProperty("maxsize", Integer.toString(maxSize)));
        this.sendTimeoutMS = Long.parseLong(properties.getProperty("tasksendtimeout", "60000"));
        this.totalTimeoutMS = Long.parseLong(properties.getProperty("tasktimeout", "60000"));

        boolean synchronous = Boolean.parseBoolean(properties.getProperty("synchronous", "false"));
        // synchronous=true forces one outstanding task and ignores any maxoutstanding value.
        if (synchronous) {
            this.maxOutstanding = 1;
        } else {
            this.maxOutstanding = Integer.parseInt(properties.getProperty("maxoutstanding", "-1"));
        }
        this.displayName = properties.getProperty("friendlyName", id);
        this.description = properties.getProperty("description", "");
        this.server = properties.getProperty("server", "");

    }

    /**
     * Takes the id from "name" (falling back to "unk_name") and the priority from "priority"
     * (default "normal").
     */
    public StandardQueue(Properties properties) {
        this(properties.getProperty("name", "unk_name"),
             QueuePriority.fromName(properties.getProperty("priority", "normal")),
             properties);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public long getTotalTimeoutMS() {
        return totalTimeoutMS;
    }

    /**
     * Returns true if the item was queued, false if the job is null or the queue is full.
     */
    @Override
    protected boolean enqueue(MessageTask<?> job) {
        if (job == null) {
            return false;
        }

        TaskHolder th = new TaskHolder(job);

        boolean queued = false;
        synchronized (queuedJobs) {
            // The size check and the add share one lock so concurrent enqueues cannot overshoot;
            // with maxSize 1000 and 999 queued, exactly one more is admitted.
            if (queuedJobs.size() < maxSize) {
                queuedJobs.add(th);
                totalCount++;

                // Any completion, whether normal, error, cancellation or timeout, runs remove and
                // so drops the holder from all three lists.
                job.whenComplete((v, t) -> remove(th)); // remove on completion or timeout

                queued = true;
            }
        }
        if (queued) {
            // A task is tracked for timeouts only when the send timeout, the queue default or the
            // task's own timeout is positive; with all zero, the checker is never scheduled for it.
            if (sendTimeoutMS > 0 || totalTimeoutMS > 0 || job.getTimeoutMS() > 0) {
                // The checker is scheduled only after the add, so maybeScheduleTimeoutChecker sees
                // a non-empty list.
                synchronized (timeoutQueue) {
                    timeoutQueue.add(th);
                    maybeScheduleTimeoutChecker();
                }
            }
        } else {
            // Outside of the queue lock section to avoid having to deal with locks in the error callback.
            job.error(new QueueNotAcceptingException("Max queue size reached"));
        }
        return queued;
    }


    @Override
    public void cancelAllPending() {
        // The array is filled and the list cleared under the lock, and the error callbacks run
        // after it is released, because each error leads to remove taking the same lock again;
        // outstanding tasks are left in place.
        TaskHolder[] toCancel = null;
        synchronized (queuedJobs) {
            if (!queuedJobs.isEmpty()) {
                toCancel = queuedJobs.toArray(new TaskHolder[queuedJobs.size()]);
                queuedJobs.clear();
            }
        }
        if (toCancel != null) {
            for (TaskHolder th : toCancel) {
                th.getTask().error(new CancellationException());
            }
            getLogger().debug(String.format("Cancelled %d pending task(s)", toCancel.length));
        }
    }

    /**
     * Completes both queued and outstanding tasks exceptionally with given cause.
     *
     * @param cause cause of failure
     */
    @Override
    public void failAllPending(Throwable cause) {
        // Both lists are copied and cleared under one lock so no task can move between them while
        // they are being drained.
        List<TaskHolder> toFail = new ArrayList<>();
        synchronized (queuedJobs) {
            toFail.addAll(queuedJobs);
            toFail.addAll(outstandingJobs);
            queuedJobs.clear();
            outstandingJobs.clear();
        }
        for (TaskHolder th : toFail) {
            th.getTask().error(cause);
        }

        if (!toFail.isEmpty()) {
            getLogger()
                    .debug(String.format("Failed %d pending/outstanding task(s): %s", toFail.size(), cause));
        }
    }

    @Override
    public MessageQueueStatus getStatus() {
        // The queue itself serves as its status object.
        return this;
    }

    /**
     * Called when any task in queue is complete (success or timeout). Use this to clean up references
     * to tasks that have been completed.
     *
     * @param task - task to be removed.
     */
    @SuppressWarnings("rawtypes")
    protected void remove(TaskHolder task) {
        // Removing a holder already gone, for example after cancelAllPending cleared the list,
        // changes nothing; TaskHolder has no equals override, so removal matches by identity.
        synchronized (queuedJobs) {
            queuedJobs.remove(task);
            outstandingJobs.remove(task);
            successCount++;
            if (task.isSent()) {
                // Records the time from markSent to now.
                updateQueueSentMeter(task.getSendDurationNano());
            }
            if (getLogger().isTraceEnabled()) {
                getLogger().trace(String.format("[queue=%s, task=%s] Removed. Queued: %d, outstanding: %d",
                                                getId(),
                                                task.getTask().taskId(),
                                                queuedJobs.size(),
                                                outstandingJobs.size()));
            }

        }
        // Taken only after the queuedJobs lock is released, so this method never holds both
        // monitors at once.
        synchronized (timeoutQueue) {
            timeoutQueue.remove(task);
        }
        // Completing a task can free an outstanding slot, so consumers may be told more work is
        // ready.
        maybeFireDataAvailable();
    }

    /**
     * Is this queue accepting and putting work on the connection?
     */
    @Override
    public boolean isAccepting() {
        synchronized (queuedJobs) {
            return queuedJobs.size() < maxSize;
        }
    }

    @Override
    public boolean hasPending() {
        synchronized (queuedJobs) {
            // Reports pending only when a task is waiting and the outstanding cap would also allow
            // takeNext to hand it out.
            return (!queuedJobs.isEmpty() && underMaxOutstandingLimit());
        }
    }

    /**
     * Gets the next valid task in the queue. Invalid tasks are skipped and dropped from the queue.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Optional<MessageTask> takeNext() {
        synchronized (queuedJobs) {
            if (!underMaxOutstandingLimit()) {
                return Optional.empty();
            }

            // skip over any "expired" tasks queued up
            TaskHolder next;
            boolean taskValid;
            // Polls until a valid task or an empty list; invalid tasks are dropped without
            // entering outstandingJobs. With [invalid A, valid B], A is discarded, B is marked
            // sent, moved to outstanding and returned.
            do {
                next = queuedJobs.poll();
                taskValid = next != null && next.getTask().isValid();
                if (taskValid) {
                    next.markSent();
                    outstandingJobs.add(next);
                }
            } while (!taskValid && next != null);

            return Optional.ofNullable(next == null ? null : next.getTask());
        }
    }
    /**
     * Set and cleared under the timeoutQueue monitor so at most one checker run is ever scheduled.
     */
    volatile boolean timeoutScheduled = false;

    protected void maybeScheduleTimeoutChecker() {
        synchronized (timeoutQueue) {
            if (timeoutQueue.isEmpty()) {
                return;
            }

            if (!timeoutScheduled) {
                timeoutScheduled = true;
                // The one-second delay means an expired task is noticed up to about a second after
                // its deadline.
                MetroExecutors.SharedScheduled.schedule(this::processTimeouts, 1, TimeUnit.SECONDS);
            }
        }
    }

    protected void processTimeouts() {
        try {
            long currentTime = System.currentTimeMillis();
            List<MessageTask> toTimeout = new LinkedList<>();
            synchronized (timeoutQueue) {
                // Stops at the first unexpired head, leaving the entries behind it for a later
                // run.
                while (!timeoutQueue.isEmpty() && isTaskExpired(timeoutQueue.peek())) {
                    MessageTask task = timeoutQueue.poll().getTask();
                    if (task != null) {
                        toTimeout.add(task);
                    }
                }
            }
            // Errors are raised after the lock is released, so the completion callbacks into
            // remove run without it held.
            for (MessageTask t : toTimeout) {
                // Builds an id such as "42_<short diagnostic id>" from the task id and the
                // diagnostic id's short form.
                final String headerId = "%d_%s".formatted(t.taskId(),
                                                          t.getMessage().getDiagnosticId().toStringShort());
                t.error(new TimeoutExpiredException(getId(), t.getTargetIntent(), headerId));
            }
        } catch (Exception e) {
            // TODO: rate limited logging?
            getLogger().error("Unexpected error handling queue timeouts.", e);
        }
        // Runs even after an exception; clearing the flag and rechecking under one monitor means a
        // task added meanwhile either schedules a run itself or is picked up here.
        synchronized (timeoutQueue) {
            timeoutScheduled = false;
            if (!timeoutQueue.isEmpty()) {
                maybeScheduleTimeoutChecker();
            }
        }
    }

    @SuppressWarnings("rawtypes")
    protected boolean isTaskExpired(TaskHolder task) {
        // nanoTime measures elapsed time since enqueue regardless of wall-clock changes.
        long currentTime = System.nanoTime();
        long diffMS = TimeUnit.NANOSECONDS.toMillis(currentTime - task.getEnqueueTimeNano()); // convert to milliseconds
        // A message timeout of zero means the queue default applies: message 0 with totalTimeoutMS
        // 60000 gives 60000.
        long overalTimeout = task.getTask().getMessage().getTimeoutMS() == 0 ? totalTimeoutMS : task.getTask()
                                                                                                    .getMessage()
                                                                                                    .getTimeoutMS();

        // Check the send timeout if it is set and the task has not become active yet
        if (sendTimeoutMS > 0 && !task.isSent() && diffMS > sendTimeoutMS) {
            if (getLogger().isDebugEnabled()) {
                String taskName = "UNKNOWN";
                if (task.getTask() != null) {
                    taskName = task.getTask().getMessage().getDiagnosticId().toFriendlyName();
                }

                getLogger().debug(String.format(
                        "Marking task [%s]'%s' as expired due to send timeout. Send timeout is %d millis, this task was waiting for %d millis, and it did not become an active task in the queue.",
                        task.getTask() == null ? "null" : task.getTask().taskId(),
                        taskName,
                        sendTimeoutMS,
                        diffMS));
            }

            return true;
        }

        // If the send timeout hasn't triggered, check the overall timeout
        if (overalTimeout > 0 && diffMS > overalTimeout) {
            String taskName = "UNKNOWN";
            if (task.getTask().getMessage() != null) {
                taskName = task.getTask().getMessage().getDiagnosticId().toFriendlyName();
            }

            if (getLogger().isDebugEnabled()) {
                final long taskId = task.getTask().taskId();
                final String headerId = task.getTask().getMessage().getDiagnosticId().getHeaderId();
                getLogger().debug(String.format(
                        "Marking job %s:'%s' as expired due to overall task timeout. Related _headerid_='%s'. Task timeout is %d millis, this task was waiting for %d millis.",
                        taskId,
                        taskName,
                        headerId,
                        overalTimeout,
                        diffMS));
            }

            return true;
        }

        return false;
    }

    /**
     * Only fires while the queue is under its outstanding task limit.
     */
    @Override
    protected void maybeFireDataAvailable() {
        // With the cap reached, listeners are not told about data that takeNext would refuse to
        // hand out.
        if (underMaxOutstandingLimit()) {
            super.maybeFireDataAvailable();
        }
    }

    @Override
    public int getPendingTasks() {
        return queuedJobs.size();
    }

    @Override
    public int getOutstandingTasks() {
        return outstandingJobs.size();
    }

    public List<JobDump> dumpQueue(boolean isIncomingConnection) {
        List<JobDump> ret = new ArrayList<>();

        // One timestamp for the whole dump gives every entry the same reference time.
        final long currentTime = System.nanoTime();
        synchronized (queuedJobs) {
            queuedJobs.forEach(job -> ret.add(newJobDump(job, isIncomingConnection, false, currentTime)));
            outstandingJobs.forEach(job -> ret.add(newJobDump(job, isIncomingConnection, true, currentTime)));
        }
        return ret;
    }

    @SuppressWarnings("rawtypes")
    private JobDump newJobDump(TaskHolder job, boolean isIncomingConnection, boolean isActive, long currentTime) {
        final DiagnosticIdentifier id = job.getTask().getMessage().getDiagnosticId();
        final String status;
        // An incoming connection takes precedence over the active flag when choosing the status
        // text.
        if (isIncomingConnection) {
            status = "Waiting for remote to download message via HTTP GET";
        } else if (isActive) {
            status = "Message is being sent to remote via HTTP POST or is being downloaded from remote via HTTP GET";
        } else {
            status = "Message is pending in its queue, underlying connection has not processed message yet";
        }

        final long diffMS =  TimeUnit.NANOSECONDS.toMillis(currentTime - job.getEnqueueTimeNano());
        // A task timeout of zero is reported as the queue default.
        long overallTimeout = job.getTask().getTimeoutMS() == 0 ? totalTimeoutMS : job.getTask().getTimeoutMS();

        String headerId = id.getHeaderId();
        // When the header id is blank, the dump falls back to the "taskId_shortId" form.
        if (StringUtils.isBlank(headerId)) {
            headerId = "%d_%s".formatted(job.getTask().taskId(), id.toStringShort());
        }

        return new JobDump(headerId,
                           id.getSrcId().orElse(""),
                           id.getDestId(),
                           isActive,
                           status,
                           diffMS,
                           overallTimeout);
    }

    @Override
    public long getSuccessCount() {
        return successCount;
    }

    @Override
    public long getTotalCount() {
        return totalCount;
    }

    @Override
    public void deInitialize() {
        cancelAllPending();
    }

    @Override
    public void applyPropertyChange(Properties newProps) {
        super.applyPropertyChange(newProps);

        // Only keys present in newProps change anything; since isTaskExpired and
        // underMaxOutstandingLimit read these fields on every call, new values apply to tasks
        // already queued.
        if (newProps.containsKey("maxoutstanding")) {
            int newOutstanding = Integer.parseInt(newProps.getProperty("maxoutstanding"));
            if (newOutstanding != maxOutstanding) {
                getLogger().debug(String.format("Queue maximum outstanding limit changed from %d to %d",
                                                maxOutstanding,
                                                newOutstanding));

                maxOutstanding = newOutstanding;
            }
        }

        if (newProps.containsKey("tasksendtimeout")) {
            long timeoutMillis =
                    Long.parseLong(newProps.getProperty("tasksendtimeout"));
            if (timeoutMillis != sendTimeoutMS) {
                getLogger().debug(String.format("Queue send timeout milliseconds changed from %d to %d",
                                                sendTimeoutMS,
                                                timeoutMillis));

                sendTimeoutMS = timeoutMillis;
            }
        }

        if (newProps.containsKey("tasktimeout")) {
            long timeoutMillis =
                    Long.parseLong(newProps.getProperty("tasktimeout"));
            if (timeoutMillis != totalTimeoutMS) {
                getLogger().debug(String.format("Queue task timeout milliseconds changed from %d to %d",
                                                totalTimeoutMS,
                                                timeoutMillis));

                totalTimeoutMS = timeoutMillis;
            }
        }
    }

    @Override
    protected String getServer() {
        return server;
    }

    private boolean underMaxOutstandingLimit() {
        
        // A cap of zero would make takeNext hand out nothing.
        if (maxOutstanding < 0) {
            return true;
        }
        
        return outstandingJobs.size() < maxOutstanding;
    }

    /**
     * Records when a task was queued and when it was handed out, for timeout checks and the sent
     * meter.
     */
    protected class TaskHolder {
        MessageTask<?> task;
        long enqueueTimeNano;
        long sentTime;
        /**
         * Volatile because takeNext writes it under the queuedJobs lock while isTaskExpired reads
         * it on the scheduler thread under the timeoutQueue lock.
         */
        volatile boolean sent = false;

        public TaskHolder(MessageTask<?> task) {
            this.enqueueTimeNano = System.nanoTime();
            this.task = task;
        }

        public MessageTask<?> getTask() {
            return task;
        }

        public long getEnqueueTimeNano() {
            return enqueueTimeNano;
        }

        public long getSentTimeNano() {
            return sentTime;
        }

        public long getSendDurationNano() {
            // Yields 0 for a task that was never sent.
            return sentTime == 0 ? 0 : System.nanoTime() - sentTime;
        }

        public void markSent() {
            sent = true;
            sentTime = System.nanoTime();
        }

        public boolean isSent() {
            return sent;
        }
    }

}
