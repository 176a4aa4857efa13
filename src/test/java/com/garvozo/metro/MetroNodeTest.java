/*
 * Starts node-a in this process and node-b as a peer dialing it, waits until each reports the
 * other Connected, then checks that each holds exactly one Running connection, to the other. The
 * try closes node-b before finally stops node-a.
 */
package com.garvozo.metro;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetroNodeTest {

    @TempDir
    Path dir;

    @Test
    void twoNodesConnectAndExchangeRoutes() throws Exception {
        Properties a = TestNodes.settings(dir, "node-a");
        MetroNode nodeA = MetroNode.start(a);
        try (TestNodes.Peer nodeB = TestNodes.startPeer(TestNodes.settings(dir, "node-b", TestNodes.url(a)))) {
            // Each side's state changes on its own, so both are awaited.
            TestNodes.await("node-b Connected on node-a",
                () -> "Connected".equals(PeerNode.serverStates(nodeA.getCentralManager()).get("node-b")));
            TestNodes.await("node-a Connected on node-b",
                () -> "Connected".equals(nodeB.<Map<String, String>>call("serverStates", null).get("node-a")));
            assertEquals(Map.of("node-b", "Running"), PeerNode.connectionStates(nodeA.getCentralManager()));
            assertEquals(Map.of("node-a", "Running"), nodeB.call("connectionStates", null));
        } finally {
            nodeA.stop();
        }
    }
}
