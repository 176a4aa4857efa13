/*
 * Tests the size limits and timeouts of a single standard queue. Each send returns a future, and
 * the test drives the queue by hand through takeNext and deliveryAck. Each future's outcome shows
 * whether the message was refused, timed out or is still waiting.
 */
package com.garvozo.metro.impl.queues;

import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.ex.QueueNotAcceptingException;
import com.garvozo.metro.api.ex.TimeoutExpiredException;

import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandardQueueTest {

    /**
     * Settings come as key, value pairs; an odd count would fail on the missing value.
     */
    static StandardQueue queue(String... settings) {
        Properties props = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            props.setProperty(settings[i], settings[i + 1]);
        }
        return new StandardQueue(props);
    }

    /**
     * The tests pass 0 where only the queue's own timeouts are meant to act.
     */
    static Future<?> send(StandardQueue queue, String data, int timeoutMS) {
        return queue.send(Message.MessageBuilder.newMessage("intent").data(data).timeoutMS(timeoutMS).build(), null);
    }

    /**
     * Waits up to 5 seconds, well past the 300 ms timeouts used below, and returns the cause of
     * the failure.
     */
    static Throwable failure(Future<?> future) {
        return assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS)).getCause();
    }

    /**
     * maxsize counts only the waiting messages; maxoutstanding holds the rest back until one is done.
     */
    @Test
    void fullQueueAndOutstandingLimit() throws Exception {
        StandardQueue queue = queue("maxsize", "1", "maxoutstanding", "1");
        Future<?> first = send(queue, "first", 0);
        MessageTask<?> taken = queue.takeNext().orElseThrow();
        // "first" is taken but not yet acked, so it fills the one outstanding slot, while "second"
        // fills the one waiting place.
        Future<?> second = send(queue, "second", 0);
        assertFalse(queue.isAccepting());
        // With that place full, a third send fails at once.
        assertInstanceOf(QueueNotAcceptingException.class, failure(send(queue, "third", 0)));
        // The outstanding limit holds "second" back, so nothing counts as pending and takeNext
        // finds nothing.
        assertFalse(queue.hasPending());
        assertTrue(queue.takeNext().isEmpty());
        taken.deliveryAck();
        // The ack frees the slot and completes the first send with TRUE.
        assertEquals(Boolean.TRUE, first.get());
        assertEquals("second", queue.takeNext().orElseThrow().getData());
        // Taking a message does not complete its send; only the ack does.
        assertFalse(second.isDone());
    }

    /**
     * tasksendtimeout ends only messages not yet taken, also where tasktimeout is 0; a message's own timeout replaces
     * tasktimeout and ends a taken message too.
     */
    @Test
    void timeouts() throws Exception {
        StandardQueue sent = queue("tasksendtimeout", "300", "tasktimeout", "60000");
        // Taken before its 300 ms send timeout runs out, so only the 60-second task timeout could
        // end it.
        Future<?> taken = send(sent, "taken", 0);
        sent.takeNext().orElseThrow();
        Future<?> waiting = send(queue("tasksendtimeout", "300", "tasktimeout", "60000"), "waiting", 0);
        Future<?> sendTimeoutOnly = send(queue("tasksendtimeout", "300", "tasktimeout", "0"), "waiting", 0);
        StandardQueue overall = queue("tasksendtimeout", "0", "tasktimeout", "60000");
        Future<?> own = send(overall, "own", 300);
        overall.takeNext().orElseThrow();
        assertInstanceOf(TimeoutExpiredException.class, failure(waiting));
        assertInstanceOf(TimeoutExpiredException.class, failure(sendTimeoutOnly));
        assertInstanceOf(TimeoutExpiredException.class, failure(own));
        // Checked after the other three have failed, by which time more than 300 ms have passed,
        // so the send timeout has not ended the taken message.
        assertFalse(taken.isDone());
    }
}
