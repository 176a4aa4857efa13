package com.garvozo.metro;

import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.impl.CentralManagerImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Messages between node-a (started here, it accepts the connection) and node-b (a peer that dials node-a), in both
 * directions.
 */
class MessagingTest {

    @TempDir
    static Path dir;

    static MetroNode nodeA;
    static TestNodes.Peer nodeB;

    @BeforeAll
    static void connect() throws Exception {
        Properties a = TestNodes.settings(dir, "node-a");
        nodeA = MetroNode.start(a);
        nodeB = TestNodes.startPeer(Peer.class, TestNodes.settings(dir, "node-b", TestNodes.url(a)));
        TestNodes.await("node-b Connected on node-a",
            () -> "Connected".equals(PeerNode.serverStates(nodeA.getCentralManager()).get("node-b")));
        TestNodes.await("node-a Connected on node-b",
            () -> "Connected".equals(nodeB.<Map<String, String>>call("serverStates", null).get("node-a")));
    }

    @AfterAll
    static void stop() throws Exception {
        if (nodeB != null) {
            nodeB.close();
        }
        if (nodeA != null) {
            nodeA.stop();
        }
    }

    /**
     * Runs a command on node-a (here) or node-b (the peer) alike.
     */
    static Object on(String node, String command, Object... args) {
        return "node-a".equals(node) ? Peer.run(nodeA.getCentralManager(), command, args) : nodeB.call(command, args);
    }

    static final String UNKNOWN_INTENT =
        "RemoteException: Exception occurred on remote machine, error code=UNKNOWN_INTENT [10]";

    @Test
    void intentsSendPostUnknownAndUnregister() throws Exception {
        for (String[] pair : new String[][] {{"node-a", "node-b"}, {"node-b", "node-a"}}) {
            String from = pair[0];
            String to = pair[1];
            on(to, "register", "inbox");
            assertEquals("true", on(from, "send", to, "inbox", "hello from " + from), from);
            on(from, "post", to, "inbox", "posted by " + from);
            TestNodes.await("post on " + to, () -> ((List<?>) on(to, "received", "inbox")).size() == 2);
            assertEquals(List.of("hello from " + from, "posted by " + from), on(to, "received", "inbox"));

            assertEquals(UNKNOWN_INTENT, on(from, "send", to, "nowhere", "x"));
            on(to, "unregister", "inbox");
            assertEquals(UNKNOWN_INTENT, on(from, "send", to, "inbox", "late"));
            assertEquals(2, ((List<?>) on(to, "received", "inbox")).size());
        }
    }

    @Test
    void callReturnsTheValueOrTheRemoteException() {
        for (String[] pair : new String[][] {{"node-a", "node-b"}, {"node-b", "node-a"}}) {
            on(pair[1], "register", "echo");
            assertEquals("echo:ping", on(pair[0], "call", pair[1], "echo", "ping"));
            assertEquals("RemoteException: Exception occurred on remote machine, error code=GENERAL_PROTOCOL_EXCEPTION [1]",
                on(pair[0], "call", pair[1], "echo", "boom"));
        }
    }

    /**
     * Above the gzip threshold: node-b POSTs to node-a, node-a has node-b download (WAITING, then GET); the call's
     * large return value takes the other way back.
     */
    @Test
    void largeMessagesArriveIntact() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < 20 * SystemProps.PROTOBUF_GZIP_THRESHOLD.getValue(); i++) {
            text.append(i).append(',');
        }
        String large = text.toString();
        for (String[] pair : new String[][] {{"node-a", "node-b"}, {"node-b", "node-a"}}) {
            on(pair[1], "register", "large");
            assertEquals("echo:" + large, on(pair[0], "call", pair[1], "large", large));
            assertEquals(List.of(large), on(pair[1], "received", "large"));
        }
    }

    /**
     * The commands the test runs on both nodes, with JDK types only.
     */
    public static class Peer extends PeerNode {

        static final Map<String, List<Object>> RECEIVED = new ConcurrentHashMap<>();

        Peer(MetroNode node) {
            super(node);
        }

        public static Peer start(Properties settings) throws Exception {
            return new Peer(MetroNode.start(settings));
        }

        @Override
        public Object apply(String command, Object argument) {
            return argument instanceof Object[] args && !command.endsWith("States")
                ? run(node.getCentralManager(), command, args) : super.apply(command, argument);
        }

        static Object run(CentralManagerImpl manager, String command, Object[] args) {
            switch (command) {
                case "register" -> {
                    RECEIVED.put((String) args[0], new ArrayList<>());
                    manager.registerIntent(new Recorder((String) args[0]));
                    return null;
                }
                case "unregister" -> {
                    manager.unregisterIntent((String) args[0]);
                    return null;
                }
                case "received" -> {
                    List<Object> received = RECEIVED.getOrDefault((String) args[0], List.of());
                    synchronized (received) {
                        return new ArrayList<>(received);
                    }
                }
                default -> {
                }
            }
            ServerInterface server = manager.getServer(ServerId.fromString((String) args[0]));
            Message message = Message.MessageBuilder.newMessage((String) args[1]).data(args[2]).build();
            CompletableFuture<Object> outcome = new CompletableFuture<>();
            switch (command) {
                case "send" -> server.send(message, (ok, error) -> complete(outcome, ok, error));
                case "call" -> server.call(message, (value, error) -> complete(outcome, value, error));
                case "post" -> {
                    server.post(message);
                    return null;
                }
                default -> throw new IllegalArgumentException(command);
            }
            try {
                return outcome.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * A result as its text, an error as its class name and message.
         */
        static void complete(CompletableFuture<Object> outcome, Object value, Throwable error) {
            outcome.complete(error == null ? String.valueOf(value)
                : error.getClass().getSimpleName() + (error.getMessage() == null ? "" : ": " + error.getMessage()));
        }
    }

    /**
     * Keeps what it receives; returns "echo:" and the data, and throws for "boom".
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
            List<Object> received = Peer.RECEIVED.get(name);
            synchronized (received) {
                received.add(data);
            }
            if ("boom".equals(data)) {
                throw new IllegalStateException("boom on " + source);
            }
            return "echo:" + data;
        }
    }
}
