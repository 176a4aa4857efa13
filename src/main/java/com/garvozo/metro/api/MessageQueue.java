/*
 * Declares a message queue that sends, calls and posts Message objects and has a lifecycle and a
 * status. The older overloads that take an intent name and data build a Message and delegate to
 * the Message forms.
 */
package com.garvozo.metro.api;

import java.util.concurrent.Future;
import java.util.function.BiConsumer;

/**
 * The main interface for a messaging queue.
 */
public interface MessageQueue {

    String getId();

    boolean isAccepting();

    //SEND
    Future send(Message message, BiConsumer<Boolean, Throwable> resultListener);

    /**
     * Delegates with a timeout of 0, the same value the deprecated call overload passes.
     */
    default @Deprecated Future send(String targetIntent, Object data, BiConsumer<Boolean, Throwable> resultListener) {
        return send(targetIntent, data, resultListener, 0);
    }

    default @Deprecated Future send(String targetIntent, Object data, BiConsumer<Boolean, Throwable> resultListener, int timeoutMS) {
        return send(Message.MessageBuilder.newMessage(targetIntent)
                .data(data)
                .timeoutMS(timeoutMS)
                .build(),
            resultListener);
    }

    //CALL
    <R> Future call(Message message, BiConsumer<R, Throwable> resultListener);

    default @Deprecated <R> Future call(String targetIntent, Object data, BiConsumer<R, Throwable> resultListener) {
        return call(targetIntent, data, resultListener, 0);
    }

    /**
     * Not deprecated, unlike its neighbours; both intent-name overloads of call end here and build
     * the Message with the given timeout.
     */
    default <R> Future call(String targetIntent, Object data, BiConsumer<R, Throwable> resultListener, int timeoutMS) {
        return call(Message.MessageBuilder.newMessage(targetIntent)
                .data(data)
                .timeoutMS(timeoutMS)
                .build(),
            resultListener);
    }

    //Post
    void post(Message message);

    default @Deprecated void post(String targetIntent, Object data) {
        // Sets no timeout, leaving the builder's default, unlike the send and call overloads.
        post(Message.MessageBuilder.newMessage(targetIntent)
            .data(data)
            .build());
    }


    void cancelAllPending();

    /**
     * The default body does nothing, so implementations that don't override it ignore the cause.
     */
    default void failAllPending(Throwable cause) {
    }

    void initialize();

    void deInitialize();

    MessageQueueStatus getStatus();

}
