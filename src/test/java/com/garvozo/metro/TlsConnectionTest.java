/*
 * Starts nodes with webserver.use.ssl=true, using the keystore made by TestNodes.settings or one
 * the test writes first, and checks that peers connect over https and wss. The control URL must
 * answer a probe over wss, while a handshake from a node that gives a plain http caller URL, or
 * any plain ws request, is refused. With two-way auth on the dialling node-a, node-b's CA-issued
 * chain lands in the trust list's rejected set, and node-b connects only after the test moves that
 * chain to trusted. The upgrade helpers come from ConnectionRefusalTest.
 */
package com.garvozo.metro;

import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;
import com.garvozo.metro.pki.TestCerts;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.metro.ConnectionRefusalTest.CALLER;
import static com.garvozo.metro.ConnectionRefusalTest.controlUrl;
import static com.garvozo.metro.ConnectionRefusalTest.upgrade;
import static com.garvozo.metro.ConnectionRefusalTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Nodes with {@code webserver.use.ssl=true}: https and wss between them, and the trust list when
 * {@code ssl.require.two.way.auth=true}.
 */
class TlsConnectionTest {

    @TempDir
    Path dir;

    /**
     * TestNodes.settings runs keytool only when no keystore exists, so a keystore written by the
     * test beforehand is used as it is.
     */
    private Properties tls(String name, String... remoteUrls) throws Exception {
        Properties settings = TestNodes.settings(dir, name, remoteUrls);
        settings.setProperty("webserver.use.ssl", "true");
        return settings;
    }

    /**
     * The https port differs from the http port that TestNodes.url uses.
     */
    private static String httpsUrl(Properties settings) {
        return "https://127.0.0.1:" + settings.getProperty("webserver.https.port") + "/metro";
    }

    @Test
    void nodesConnectOverHttpsAndWssAndRefusePlainRequests() throws Exception {
        Properties a = tls("node-a");
        MetroNode nodeA = MetroNode.start(a);
        // node-b dials node-a's https URL, and try-with-resources closes the peer before finally
        // stops node-a.
        try (TestNodes.Peer nodeB = TestNodes.startPeer(tls("node-b", httpsUrl(a)))) {
            TestNodes.await("node-b Connected on node-a",
                () -> "Connected".equals(PeerNode.serverStates(nodeA.getCentralManager()).get("node-b")));
            TestNodes.await("node-a Connected on node-b",
                () -> "Connected".equals(nodeB.<Map<String, String>>call("serverStates", null).get("node-a")));

            String wss = controlUrl("wss", a.getProperty("webserver.https.port"));
            // upgrade returns the reply text when the handshake is accepted and a numeric code
            // when it is not; here node-a answers a probe with its own id.
            assertEquals("remoteConnectionId=node-a",
                upgrade(wss, "probe", uuid(), "protobuf", "https://127.0.0.1:1/metro"));
            // 1002 is the WebSocket protocol-error close code, given for a node that names a plain
            // http caller URL over wss.
            assertEquals(1002, upgrade(wss, "plain-node", uuid(), "protobuf", CALLER));
            // Once ssl is on, a plain ws request to the http port is answered with 403.
            assertEquals(403, upgrade(controlUrl("ws", a.getProperty("webserver.http.port")), "plain-request",
                uuid(), "protobuf", CALLER));
        } finally {
            nodeA.stop();
        }
    }

    @Test
    void twoWayAuthRejectsAnUnknownServerUntilItsCertificateIsTrusted() throws Exception {
        // The keystore is written before tls() is called, so node-b serves a leaf certificate
        // issued by this CA instead of a self-signed one.
        TestCerts.Issued ca = TestCerts.ca("ca-b");
        TestCerts.Issued leaf = TestCerts.issue("node-b", ca, false);
        TestCerts.keystore(dir.resolve("node-b").resolve("keystore.p12"), leaf, leaf.cert(), ca.cert());
        Properties b = tls("node-b");
        try (TestNodes.Peer ignored = TestNodes.startPeer(b)) {
            Properties a = tls("node-a", httpsUrl(b));
            // Two-way auth is turned on only on node-a, the dialling side, so node-a's client
            // trust list judges node-b's chain.
            a.setProperty("ssl.require.two.way.auth", "true");
            a.setProperty("websocket.timeout.millis", "3000");
            MetroNode nodeA = MetroNode.start(a);
            try {
                var trustList = GatewayNetworkTrustListManager.getClientDefault().orElseThrow();
                // Both certificates of node-b's chain are expected as separate rejected entries:
                // the leaf together with its CA, and the CA alone.
                TestNodes.await("node-b's chain rejected", () -> trustList.getRejectedCertificates().size() == 2);
                assertEquals(Set.of(new GatewayNetworkCertificate(leaf.cert(), ca.cert()),
                    new GatewayNetworkCertificate(ca.cert())), trustList.getRejectedCertificates());
                // While the chain is rejected, none of node-a's connections may be Running.
                assertFalse(PeerNode.connectionStates(nodeA.getCentralManager()).containsValue("Running"));

                // Each rejected certificate is trusted and then dropped from the rejected set by
                // its digest, after which node-a's next dial to node-b succeeds.
                for (GatewayNetworkCertificate rejected : trustList.getRejectedCertificates()) {
                    trustList.addTrustedCertificate(rejected);
                    trustList.removeRejectedCertificate(rejected.getDigest());
                }
                TestNodes.await("node-b Connected on node-a",
                    () -> "Connected".equals(PeerNode.serverStates(nodeA.getCentralManager()).get("node-b")));
            } finally {
                nodeA.stop();
            }
        }
    }
}
