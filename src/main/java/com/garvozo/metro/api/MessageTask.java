package com.garvozo.metro.api;

import com.garvozo.metro.impl.MessageStatTracker;

import java.util.function.BiConsumer;

/**
 * A task is pretty much anything that is sent to this gateway. This task may be created internally
 * like a scheduled job, or it may come from a remote source.
 */
public interface MessageTask<R> {

    long taskId();

    Message getMessage();

    /**
     * @deprecated Use the Message class directly.
     */
    @Deprecated
    int getTimeoutMS();

    /**
     * @deprecated Use the Message class directly.
     */
    @Deprecated
    String getTargetIntent();

    Object getData();

    boolean expectsResponse();

    boolean isValid();

    void messageSent();

    void deliveryAck();

    void error(Throwable error);

    void responseReceived(R response);

    /**
     * The callback gets either the response or the failure.
     */
    void whenComplete(BiConsumer<? super R, ? super Throwable> callback);

    void setMessageOperation(MessageStatTracker.MessageOperation messageOperation);
}
