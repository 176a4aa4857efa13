/*
 * Tracks one outbound message as a task with a unique id and a CompletableFuture. The transport
 * reports progress through messageSent, deliveryAck, error and responseReceived. These log the
 * event and close the attached MessageOperation when the task is finished: on delivery for one-way
 * tasks, otherwise on a response or an error. error completes the future exceptionally, but
 * success completion is left to subclasses. isValid holds only until the future is done.
 */
package com.garvozo.metro.impl.jobs;

import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.MessageStatTracker;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.apache.log4j.Logger;

public abstract class AbstractMessageTask<R> implements MessageTask<R> {

    protected static final Logger LOGGER;

    static {
        LOGGER = Logger.getLogger(MetroLoggers.TRANSPORT_LOGGER.getName() + ".MessageTask");
    }

    /**
     * Shared by all task types; incrementAndGet makes the first id 1 and gives each task a
     * distinct id.
     */
    private static final AtomicLong JOB_ID_INCR = new AtomicLong();

    long jobId;

    Message message;
    MessageStatTracker.MessageOperation messageOp;

    CompletableFuture<R> jobCF;

    public AbstractMessageTask(Message message, BiConsumer<R, Throwable> handler) {
        jobCF = new CompletableFuture<>();
        this.message = message;
        jobId = JOB_ID_INCR.incrementAndGet();
        // The handler is attached at construction, so it sees every completion, normal or
        // exceptional.
        if (handler != null) {
            jobCF.whenComplete(handler);
        }
    }

    @Override
    public long taskId() {
        return this.jobId;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    @Override
    public int getTimeoutMS() {
        return message.getTimeoutMS();
    }

    /**
     * Ignored: the timeout always comes from the message.
     */
    @Deprecated
    public void setTimeoutMS(int timeoutMS) {
    }

    @Override
    public boolean isValid() {
        return !jobCF.isDone();
    }

    @Override
    public abstract boolean expectsResponse();

    @Override
    public void messageSent() {
        LOGGER.trace(String.format("job %d: message sent", jobId));
    }

    @Override
    public void deliveryAck() {
        LOGGER.trace(String.format("job %d: message delivery acknowledged", jobId));
        // For a task expecting no response, delivery is the last event, so the stats operation
        // closes here.
        if (!expectsResponse() && messageOp != null) {
            messageOp.close();
        }
    }

    @Override
    public void error(Throwable err) {
        LOGGER.debug(String.format("job %d: [type=%s] Message errored. Intent: %s, Data: %s", jobId,
                this.getClass().getSimpleName(), getTargetIntent(), getData()), err);
        // messageOp may be null when no operation was attached through setMessageOperation.
        if (messageOp != null) {
            messageOp.close();
        }
        jobCF.completeExceptionally(err);
    }

    @Override
    public void responseReceived(Object value) {
        // Only the stats operation is closed here; completing the future with the value is left to
        // subclasses.
        if (messageOp != null) {
            messageOp.close();
        }
    }

    @Override
    public String getTargetIntent() {
        return message.getIntent();
    }

    @Override
    public Object getData() {
        return message.getData();
    }

    public CompletableFuture<R> getFuture() {
        return jobCF;
    }

    @Override
    public void whenComplete(BiConsumer<? super R, ? super Throwable> consumer) {
        jobCF.whenComplete(consumer);
    }

    @Override
    public void setMessageOperation(MessageStatTracker.MessageOperation op) {
        this.messageOp = op;
    }

    @Override
    public String toString() {
        return String.format("message job %d:[intent=%s, isRpc=%s]", jobId, getTargetIntent(), expectsResponse());
    }
}
