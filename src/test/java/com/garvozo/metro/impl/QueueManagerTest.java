/*
 * Drives the queue manager over several standard queues and records the order in which their
 * messages are taken. Each queue is registered with a priority and filled, then takeNext drains
 * the manager until it comes back empty. The asserted lists therefore show the whole schedule,
 * also after a priority change and with no Normal queue.
 */
package com.garvozo.metro.impl;

import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.impl.queues.StandardQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QueueManagerTest {

    /**
     * The queue is registered before posting so the manager can hand out its messages. Data are
     * the name plus a 1-based index, so "a" with 12 messages gives "a1" to "a12".
     */
    static StandardQueue queue(QueueManager manager, String name, String priority, int messages) {
        Properties props = new Properties();
        props.setProperty("name", name);
        props.setProperty("priority", priority);
        StandardQueue queue = new StandardQueue(props);
        manager.registerQueue(queue);
        for (int i = 1; i <= messages; i++) {
            queue.post(Message.MessageBuilder.newMessage("intent").data(name + i).build());
        }
        return queue;
    }

    static List<Object> takeAll(QueueManager manager) {
        List<Object> taken = new ArrayList<>();
        // Draining stops at the first empty result, so every queue is empty when this returns.
        for (Optional<MessageTask> task = manager.takeNext(); task.isPresent(); task = manager.takeNext()) {
            taken.add(task.get().getData());
        }
        return taken;
    }

    /**
     * Highest first; then AboveNormal, Normal and Low as 6:2:1, a level that is empty handing its turn on, and
     * queues of one priority taking turns. A queue whose priority changes moves to its new level. With no Normal
     * pending, Low takes Normal's turn.
     */
    @Test
    void counterPrioritization() {
        QueueManager manager = new QueueManager("test");
        queue(manager, "h", "Highest", 2);
        StandardQueue above = queue(manager, "a", "AboveNormal", 12);
        queue(manager, "n", "Normal", 3);
        queue(manager, "m", "Normal", 3);
        StandardQueue low = queue(manager, "l", "Low", 3);
        // Each round is a1 a2 n1 a3 a4 m1 a5 a6 l1: six AboveNormal, two Normal (n and m taking
        // turns) and one Low. Once a12 is gone, Normal and Low run alone as n3 m3 l3.
        assertEquals(List.of("h1", "h2", "a1", "a2", "n1", "a3", "a4", "m1", "a5", "a6", "l1",
                "a7", "a8", "n2", "a9", "a10", "m2", "a11", "a12", "l2", "n3", "m3", "l3"),
            takeAll(manager));

        Properties update = new Properties();
        update.setProperty("priority", "Highest");
        low.applyPropertyChange(update);
        // The new priority counts only after updateRegistration, and the count of 5 shows the
        // queue moved rather than being added twice.
        manager.updateRegistration(low);
        assertEquals(5, manager.getAllQueues().size());
        above.post(Message.MessageBuilder.newMessage("intent").data("a13").build());
        low.post(Message.MessageBuilder.newMessage("intent").data("moved").build());
        // "moved" comes before "a13" although it was posted later, because its queue is now
        // Highest.
        assertEquals(List.of("moved", "a13"), takeAll(manager));
        manager.unregisterQueue(low);
        assertEquals(4, manager.getAllQueues().size());

        QueueManager noNormal = new QueueManager("test");
        queue(noNormal, "a", "AboveNormal", 4);
        queue(noNormal, "l", "Low", 2);
        // Each round here is two AboveNormal, then one Low in Normal's place.
        assertEquals(List.of("a1", "a2", "l1", "a3", "a4", "l2"), takeAll(noNormal));
    }
}
