/*
 * Each test starts node-a in the test's own class loader and node-b as a peer in a class loader of
 * its own, then polls both sides' server states before checking listeners, the connection watcher,
 * the diagnostic dump with its meters, and a change of the local id. The two nodes see each other
 * only through connections and the peer's string-keyed commands. Peer adds a "dump" command that
 * hands the dump over as text, because a JsonObject built in the peer's loader is a different
 * class from the test's JsonObject. Every test stops node-a and closes node-b in a finally block
 * or try-with-resources.
 */
package com.garvozo.metro;

import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.common.ConnectionEvent.ConnectStatus;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.Server;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Server status and listeners, connection monitoring, the diagnostic dump with the metrics, and a change of the
 * local id, on nodes started with {@link MetroNode#start}.
 */
class StatusMonitoringTest {

    /**
     * Its string form equals the local.system.id given to the peer, so lookups by this id and by
     * the name "node-b" in the state maps refer to the same node.
     */
    private static final ServerId NODE_B = ServerId.fromString("node-b");

    /**
     * JUnit injects a new directory for each test, so each node's keystore is generated again by
     * TestNodes.settings for every test.
     */
    @TempDir
    Path dir;

    /**
     * A peer that also returns its diagnostic dump as JSON text.
     */
    public static class Peer extends PeerNode {
        Peer(MetroNode node) {
            super(node);
        }

        /**
         * TestNodes.startPeer finds this through reflection as getMethod("start",
         * Properties.class) in the peer's loader, so its name, static modifier and parameter list
         * must stay as they are.
         */
        public static Peer start(Properties settings) throws Exception {
            return new Peer(MetroNode.start(settings));
        }

        @Override
        public Object apply(String command, Object argument) {
            // Only "dump" is handled here and every other command falls through to PeerNode, so
            // the existing commands still work on this subclass.
            return "dump".equals(command) ? node.getCentralManager().getDiagnosticDump().toString()
                : super.apply(command, argument);
        }
    }

    /**
     * Starts node-a dialling the running peer node-b, re-dialling within 3 s after a failed attempt.
     */
    private MetroNode startDialling(Properties b) throws Exception {
        // node-b's http URL is node-a's only remote URL, so node-a is the dialling side, which the
        // dump test sees as one outgoing connection.
        Properties a = TestNodes.settings(dir, "node-a", TestNodes.url(b));
        // The short timeout keeps re-dials after a stopped peer or a refused handshake well inside
        // the 30 s limit of TestNodes.await.
        a.setProperty("websocket.timeout.millis", "3000");
        return MetroNode.start(a);
    }

    /**
     * Both ends must report Connected before a test goes on: node-a's view is read from its
     * manager, and node-b's through the peer's "serverStates" command, which returns names mapped
     * to state names.
     */
    private static void awaitPair(CentralManagerImpl manager, TestNodes.Peer nodeB) throws Exception {
        awaitState(manager, "node-b", "Connected");
        TestNodes.await("node-a Connected on node-b",
            () -> "Connected".equals(nodeB.<Map<String, String>>call("serverStates", null).get("node-a")));
    }

    private static void awaitState(CentralManagerImpl manager, String server, String state) throws Exception {
        // The states are compared as names, the same form the peer command returns, so one helper
        // style serves both ends.
        TestNodes.await(server + " " + state, () -> state.equals(PeerNode.serverStates(manager).get(server)));
    }

    @Test
    void serverStatusAndListenersFollowAPeer() throws Exception {
        // node-a has no remote URLs; in this test node-b dials node-a.
        Properties a = TestNodes.settings(dir, "node-a");
        MetroNode nodeA = MetroNode.start(a);
        CentralManagerImpl manager = nodeA.getCentralManager();
        // Copy-on-write lists let listener callbacks append while the test thread copies and
        // compares the lists.
        List<String> all = new CopyOnWriteArrayList<>();
        List<String> one = new CopyOnWriteArrayList<>();
        ServerListener oneListener = (id, state) -> one.add(id + "=" + state);
        try {
            // The listener for node-b is registered before node-b is known at all, which is why
            // its first recorded event is "node-b=NotDefined".
            manager.addServerListener(NODE_B, oneListener);
            assertEquals(ServerState.NotDefined, manager.getServerState(NODE_B));
            // Looking the server up defines node-b without connecting to it, which moves its state
            // to Defined_NeverConnected.
            manager.getServer(NODE_B);
            assertEquals(Map.of("node-b", "Defined_NeverConnected"), PeerNode.serverStates(manager));
            // The listener for all servers is added only after node-b is defined, so its expected
            // list begins at Defined_NeverConnected and has no NotDefined.
            manager.addServerListener((id, state) -> all.add(id + "=" + state));

            TestNodes.Peer nodeB = TestNodes.startPeer(TestNodes.settings(dir, "node-b", TestNodes.url(a)));
            try {
                awaitState(manager, "node-b", "Connected");
                assertEquals(List.of(NODE_B), manager.getKnownServers());
                assertEquals(ServerState.Connected, manager.getServerState(NODE_B));
                assertEquals("node-b", manager.getServerStatus().get(0).getConnectionId().getSystemName());
                // Removing the node-b listener before the peer closes means "one" must not receive
                // NotConnected, while "all" must.
                manager.removeServerListener(NODE_B, oneListener);
            } finally {
                nodeB.close();
            }
            awaitState(manager, "node-b", "NotConnected");
            // a later server list may send node-b through Waiting again, so only the first of each state counts
            assertEquals(List.of("node-b=NotDefined", "node-b=Waiting", "node-b=Connected"),
                List.copyOf(new LinkedHashSet<>(one)));
            // A LinkedHashSet keeps the first occurrence of each entry in order, so [Waiting,
            // Connected, Waiting, Connected] reduces to [Waiting, Connected].
            assertEquals(List.of("node-b=Defined_NeverConnected", "node-b=Waiting", "node-b=Connected",
                "node-b=NotConnected"), List.copyOf(new LinkedHashSet<>(all)));
        } finally {
            nodeA.stop();
        }
    }

    @Test
    void connectionWatcherReportsAFaultAndTheReturnOfItsPeer() throws Exception {
        Properties b = TestNodes.settings(dir, "node-b");
        // The Peer subclass is loaded by name in the peer's loader, so node-b also answers "dump".
        TestNodes.Peer nodeB = TestNodes.startPeer(Peer.class, b);
        MetroNode nodeA = startDialling(b);
        CentralManagerImpl manager = nodeA.getCentralManager();
        try {
            awaitPair(manager, nodeB);
            // The watcher is kept across the restart of node-b, so the test can check both its
            // cleared fields and its reuse afterwards.
            ConnectionWatcher cw = manager.getConnectionForServer(NODE_B);
            // A ping time exists only once a ping has completed, so the test polls for it before
            // reading fields that depend on traffic.
            TestNodes.await("a ping time", () -> cw.getPingTime().isPresent());
            assertEquals(Optional.of(TestNodes.url(b)), cw.getRemoteNetworkAddress());

            // The time is taken before closing, so only an error dated at or after the stop counts
            // and an earlier error cannot satisfy the wait.
            Date stop = new Date();
            nodeB.close();
            // Clearing the variable keeps finally from closing the old peer a second time if the
            // restart below fails.
            nodeB = null;
            TestNodes.await("Faulted with an error", () -> cw.getStatus() == ConnectStatus.Faulted
                && cw.getLastError().filter(error -> !error.errDate.before(stop)).isPresent());
            awaitState(manager, "node-b", "NotConnected");
            // Once node-b is NotConnected the manager no longer hands out a watcher for it,
            // although the old cw object can still be read.
            assertNull(manager.getConnectionForServer(NODE_B));
            assertTrue(cw.getLastCommTime().isEmpty() && cw.getPingTime().isEmpty());

            // The same settings reuse node-b's ports, so node-a's re-dial to the unchanged URL
            // reaches the restarted peer.
            nodeB = TestNodes.startPeer(Peer.class, b);
            awaitState(manager, "node-b", "Connected");
            // After reconnecting, the manager returns the very watcher object it used before, not
            // a new one.
            assertSame(cw, manager.getConnectionForServer(NODE_B));
        } finally {
            nodeA.stop();
            if (nodeB != null) {
                nodeB.close();
            }
        }
    }

    @Test
    void diagnosticDumpAndMetricsDescribeBothEnds() throws Exception {
        Properties b = TestNodes.settings(dir, "node-b");
        TestNodes.Peer nodeB = TestNodes.startPeer(Peer.class, b);
        MetroNode nodeA = startDialling(b);
        CentralManagerImpl manager = nodeA.getCentralManager();
        // try-with-resources closes node-b before the finally block stops node-a.
        try (nodeB) {
            awaitPair(manager, nodeB);
            // The wait makes sure a message has passed, so the dump's lastCommTime below holds a
            // time and not "N/A".
            TestNodes.await("a ping", () -> manager.getLastCommTime(NODE_B).isPresent());
            JsonObject dump = manager.getDiagnosticDump();
            // node-a dialled node-b and accepted nothing, so it counts one outgoing and zero
            // incoming connections; node-b's dump below shows the mirror image.
            assertEquals("{\"outgoingConnections\":1,\"incomingConnections\":0}", dump.get("config").toString());
            JsonObject general = dump.getAsJsonObject("general-metrics");
            assertEquals(1, general.get("runningConnections").getAsInt());
            assertEquals(0, general.get("faultedConnections").getAsInt());
            // Each connection has its own entry in the dump, keyed by the remote system name.
            JsonObject toB = dump.getAsJsonObject("node-b");
            assertEquals("Running", toB.get("connectionState").getAsString());
            assertEquals("outgoing", toB.get("direction").getAsString());
            assertEquals("N/A", toB.get("lastErrorMessage").getAsString());
            assertFalse("N/A".equals(toB.get("lastCommTime").getAsString()));

            // The text from the peer is parsed with the test's Gson, so it can be read like
            // node-a's own dump.
            JsonObject dumpB = JsonParser.parseString(nodeB.call("dump", null)).getAsJsonObject();
            assertEquals("{\"outgoingConnections\":0,\"incomingConnections\":1}", dumpB.get("config").toString());
            assertEquals("incoming", dumpB.getAsJsonObject("node-a").get("direction").getAsString());
            // The incoming side's entry has no sendThreads member.
            assertFalse(dumpB.getAsJsonObject("node-a").has("sendThreads"));

            // the incoming message meter counts the calls received, as the incoming call statistics do
            Server server = (Server) manager.getServerIfKnown(NODE_B);
            // The count is polled rather than read once, because pings can arrive between reading
            // the meter and summing the per-call timers.
            TestNodes.await("incoming messages counted once", () -> server.getIncomingMeter().getCount()
                == server.getIncomingCallStatistics().stream().mapToLong(stat -> stat.getTimer().getCount()).sum());
            assertTrue(server.getOutgoingMeter().getCount() > 0);
        } finally {
            nodeA.stop();
        }
    }

    @Test
    void updateServerIdIsSeenByRoutingAndPeers() throws Exception {
        Properties b = TestNodes.settings(dir, "node-b");
        TestNodes.Peer nodeB = TestNodes.startPeer(Peer.class, b);
        MetroNode nodeA = startDialling(b);
        CentralManagerImpl manager = nodeA.getCentralManager();
        try (nodeB) {
            awaitPair(manager, nodeB);
            // The local id changes while the connection to node-b stays up.
            manager.updateServerId(ServerId.fromString("node-a2"));
            assertEquals("node-a2", manager.getServerAddress().toString());
            // node-b reaches Connected by a service enumeration that node-a must take as its own under the new id
            TestNodes.await("node-a2 alone Connected on node-b",
                () -> Map.of("node-a2", "Connected").equals(nodeB.call("serverStates", null)));
            // node-a's own map still holds only node-b as Connected after the change.
            assertEquals(Map.of("node-b", "Connected"), PeerNode.serverStates(manager));
        } finally {
            nodeA.stop();
        }
    }
}
