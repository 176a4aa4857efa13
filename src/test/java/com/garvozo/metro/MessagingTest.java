/*
 * Runs node-a and node-b as peers for the whole class, waits until each reports the other
 * Connected, then drives commands on either side through on(), which calls the peer, whose
 * Peer.apply hands Object[] arguments to run. run resolves the target server from the first
 * argument and performs registering, queue changes and send, call or post, turning outcomes into
 * text through complete. Recorder intents append what arrives to the static RECEIVED lists and
 * block on the static gate latch for data starting with "hold". queuesServeByPriority uses that
 * block to hold node-a's handling while node-b's queues fill.
 */
package com.garvozo.metro;

import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.queues.AbstractQueue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Messages between node-a, which accepts the connection, and node-b, which dials node-a, in both directions. Both
 * are peers, so the class leaves the node registry of the test's own class loader to other tests.
 */
class MessagingTest {

    @TempDir
    static Path dir;

    static TestNodes.Peer nodeA;
    static TestNodes.Peer nodeB;

    @BeforeAll
    static void connect() throws Exception {
        Properties a = TestNodes.settings(dir, "node-a");
        nodeA = TestNodes.startPeer(Peer.class, a);
        Properties b = TestNodes.settings(dir, "node-b", TestNodes.url(a));
        b.setProperty("send.thread.max", "1");
        nodeB = TestNodes.startPeer(Peer.class, b);
        // Each side keeps its own server states, so both are awaited before any test sends.
        TestNodes.await("node-b Connected on node-a",
            () -> "Connected".equals(nodeA.<Map<String, String>>call("serverStates", null).get("node-b")));
        TestNodes.await("node-a Connected on node-b",
            () -> "Connected".equals(nodeB.<Map<String, String>>call("serverStates", null).get("node-a")));
    }

    @AfterAll
    static void stop() throws Exception {
        // Either field stays null if connect failed before starting that node.
        if (nodeB != null) {
            nodeB.close();
        }
        if (nodeA != null) {
            nodeA.close();
        }
    }

    /**
     * Any node name other than "node-a" goes to nodeB.
     */
    static Object on(String node, String command, Object... args) {
        return ("node-a".equals(node) ? nodeA : nodeB).call(command, args);
    }

    static final String[][] DIRECTIONS = {{"node-a", "node-b"}, {"node-b", "node-a"}};
    /**
     * complete renders a remote failure as this prefix followed by the error code, for example
     * UNKNOWN_INTENT [10].
     */
    static final String REMOTE_ERROR = "RemoteException: Exception occurred on remote machine, error code=";

    @Test
    void intentsSendPostUnknownAndUnregister() throws Exception {
        for (String[] pair : DIRECTIONS) {
            String from = pair[0];
            String to = pair[1];
            // register gives the receiver a fresh list, so each direction counts its own two
            // messages.
            on(to, "register", "inbox");
            // send reports its boolean outcome as text through complete, so success is "true".
            assertEquals("true", on(from, "send", to, "", "inbox", "hello from " + from), from);
            on(from, "post", to, "", "inbox", "posted by " + from);
            // post returns at once, so the test polls until both messages are recorded.
            TestNodes.await("post on " + to, () -> ((List<?>) on(to, "received", "inbox")).size() == 2);
            assertEquals(List.of("hello from " + from, "posted by " + from), on(to, "received", "inbox"));

            on(to, "unregister", "inbox");
            // After unregister the send fails remotely and nothing more is recorded, leaving two
            // entries.
            assertEquals(REMOTE_ERROR + "UNKNOWN_INTENT [10]", on(from, "send", to, "", "inbox", "late"));
            assertEquals(2, ((List<?>) on(to, "received", "inbox")).size());
        }
    }

    @Test
    void callReturnsTheValueOrTheRemoteException() {
        for (String[] pair : DIRECTIONS) {
            on(pair[1], "register", "echo");
            assertEquals("echo:ping", on(pair[0], "call", pair[1], "", "echo", "ping"));
            // "boom" makes Recorder throw, which the caller sees as GENERAL_PROTOCOL_EXCEPTION
            // [1].
            assertEquals(REMOTE_ERROR + "GENERAL_PROTOCOL_EXCEPTION [1]",
                on(pair[0], "call", pair[1], "", "echo", "boom"));
        }
    }

    /**
     * Above the gzip threshold: node-b POSTs to node-a, node-a has node-b download (WAITING, then GET); the call's
     * large return value takes the other way back.
     */
    @Test
    void largeMessagesArriveIntact() {
        StringBuilder text = new StringBuilder();
        // Appends "0,1,2,..." until the text is at least 20 times the gzip threshold long.
        for (int i = 0; text.length() < 20 * SystemProps.PROTOBUF_GZIP_THRESHOLD.getValue(); i++) {
            text.append(i).append(',');
        }
        String large = text.toString();
        for (String[] pair : DIRECTIONS) {
            on(pair[1], "register", "large");
            assertEquals("echo:" + large, on(pair[0], "call", pair[1], "", "large", large));
            // register reset the list, so exactly one message was recorded per direction.
            assertEquals(List.of(large), on(pair[1], "received", "large"));
        }
    }

    /**
     * node-b sends one message at a time (send.thread.max=1): while node-a holds the first, the rest wait in node-b's
     * queues, and q-up, raised from Low to Highest by updateQueueSettings, is served before q-normal. destroyQueue
     * removes both.
     */
    @Test
    void queuesServeByPriority() throws Exception {
        on("node-a", "register", "order");
        // Closes the gate so node-a's Recorder blocks on the "hold" message.
        on("node-a", "gate", false);
        on("node-b", "createQueue", "node-a", "q-normal", Map.of("priority", "Normal"));
        on("node-b", "createQueue", "node-a", "q-up", Map.of("priority", "Low"));
        on("node-b", "updateQueue", "node-a", "q-up", Map.of("priority", "Highest"));
        on("node-b", "post", "node-a", "q-normal", "order", "hold");
        TestNodes.await("hold on node-a", () -> ((List<?>) on("node-a", "received", "order")).size() == 1);
        on("node-b", "post", "node-a", "q-normal", "order", "second");
        // Waiting until q-normal has no pending tasks makes sure "second" was taken before N1 and
        // U1 are queued, so only those two compete by priority.
        TestNodes.await("second taken", () -> (Integer) on("node-b", "pending", "node-a", "q-normal") == 0);
        on("node-b", "post", "node-a", "q-normal", "order", "N1");
        on("node-b", "post", "node-a", "q-up", "order", "U1");
        on("node-a", "gate", true);
        // hold and second were already taken; of the two still waiting, U1 on the Highest queue
        // goes before N1 on the Normal one.
        List<String> expected = List.of("hold", "second", "U1", "N1");
        TestNodes.await("all on node-a", () -> ((List<?>) on("node-a", "received", "order")).size() == expected.size());
        assertEquals(expected, on("node-a", "received", "order"));
        for (String id : List.of("q-normal", "q-up")) {
            on("node-b", "destroyQueue", "node-a", id);
        }
        // The empty second argument only makes run resolve the server, which needs at least two
        // arguments.
        assertFalse(((List<?>) on("node-b", "queues", "node-a", "")).contains("q-up"));
    }

    /**
     * The commands the test runs on both nodes, with JDK types only.
     */
    public static class Peer extends PeerNode {

        /**
         * One list per intent name; each is locked on itself because Recorder appends on delivery
         * threads while "received" copies it.
         */
        static final Map<String, List<Object>> RECEIVED = new ConcurrentHashMap<>();
        /**
         * Starts open with a count of zero; "gate" false installs a closed latch and true opens
         * it.
         */
        static volatile CountDownLatch gate = new CountDownLatch(0);

        Peer(MetroNode node) {
            super(node);
        }

        public static Peer start(Properties settings) throws Exception {
            return new Peer(MetroNode.start(settings));
        }

        @Override
        public Object apply(String command, Object argument) {
            // Commands ending in "States" and null arguments fall through to PeerNode.
            return argument instanceof Object[] args && !command.endsWith("States")
                ? run(node.getCentralManager(), command, args) : super.apply(command, argument);
        }

        static Object run(CentralManagerImpl manager, String command, Object[] args) {
            // The first argument names the target server only when there are at least two
            // arguments; otherwise server stays null.
            ServerInterface server = args.length > 1 ? manager.getServer(ServerId.fromString((String) args[0])) : null;
            switch (command) {
                case "register" -> {
                    // The list is put before the intent is registered, replacing any earlier list
                    // under that name.
                    RECEIVED.put((String) args[0], new ArrayList<>());
                    manager.registerIntent(new Recorder((String) args[0]));
                }
                case "unregister" -> manager.unregisterIntent((String) args[0]);
                case "received" -> {
                    List<Object> received = RECEIVED.getOrDefault((String) args[0], List.of());
                    synchronized (received) {
                        // Returns a copy taken under the lock so the caller's list does not change
                        // while it is read.
                        return new ArrayList<>(received);
                    }
                }
                case "gate" -> {
                    if ((Boolean) args[0]) {
                        gate.countDown();
                    } else {
                        gate = new CountDownLatch(1);
                    }
                }
                case "createQueue", "updateQueue" -> {
                    Properties props = new Properties();
                    // The map's entries become queue settings, with name set to the queue id.
                    props.putAll((Map<?, ?>) args[2]);
                    props.setProperty("name", (String) args[1]);
                    if ("createQueue".equals(command)) {
                        server.createQueue(props);
                    } else {
                        server.updateQueueSettings((String) args[1], props);
                    }
                }
                // orElseThrow fails the command when the server has no queue with that id.
                case "destroyQueue" -> server.destroyQueue(server.getQueue((String) args[1]).orElseThrow());
                case "queues" -> {
                    return server.getAvailableQueues().stream().map(MessageQueue::getId).sorted().toList();
                }
                case "pending" -> {
                    return ((AbstractQueue) server.getQueue((String) args[1]).orElseThrow()).getPendingTasks();
                }
                case "send", "call", "post" -> {
                    // to, queue ("" for the server's default queue), intent, data
                    MessageQueue queue = "".equals(args[1]) ? server : server.getQueue((String) args[1]).orElseThrow();
                    Message message = Message.MessageBuilder.newMessage((String) args[2]).data(args[3]).build();
                    CompletableFuture<Object> outcome = new CompletableFuture<>();
                    switch (command) {
                        case "call" -> queue.call(message, (value, error) -> complete(outcome, value, error));
                        case "post" -> {
                            queue.post(message);
                            return null;
                        }
                        default -> queue.send(message, (ok, error) -> complete(outcome, ok, error));
                    }
                    try {
                        // Waits up to 30 seconds; a timeout or interruption is rethrown as
                        // IllegalStateException.
                        return outcome.get(30, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                default -> throw new IllegalArgumentException(command);
            }
            // Commands without a value of their own return null.
            return null;
        }

        /**
         * A result as its text, an error as its class name and message.
         */
        static void complete(CompletableFuture<Object> outcome, Object value, Throwable error) {
            // For example, a null error with value true gives "true", and a RemoteException with a
            // message gives "RemoteException: " followed by that message.
            outcome.complete(error == null ? String.valueOf(value)
                : error.getClass().getSimpleName() + (error.getMessage() == null ? "" : ": " + error.getMessage()));
        }
    }

    /**
     * Keeps what it receives; returns "echo:" and the data, throws for "boom" and waits for the gate for "hold...".
     */
    public static class Recorder implements Intent<Object, Object> {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object receive(ServerId source, Object data) {
            // Requires register to have run for this name on this node; otherwise received is
            // null.
            List<Object> received = Peer.RECEIVED.get(name);
            synchronized (received) {
                // Recording before the gate and before the boom check means held and failing data
                // still appear in received.
                received.add(data);
            }
            if (String.valueOf(data).startsWith("hold")) {
                try {
                    // Gives up after 30 seconds and returns normally even if the gate never opens.
                    Peer.gate.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
            }
            if ("boom".equals(data)) {
                throw new IllegalStateException("boom on " + source);
            }
            return "echo:" + data;
        }
    }
}
