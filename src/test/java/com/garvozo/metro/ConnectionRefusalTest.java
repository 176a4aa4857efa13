/*
 * Checks which websocket upgrades a node's control servlet refuses by probing it with a bare Jetty
 * client that poses as a remote node. upgrade reduces each attempt to one value: the HTTP status
 * of a refused handshake, the close code when the node closes an opened socket, or the first text
 * an accepted socket gets. The first two tests start real nodes and vary the name, uuid,
 * serializer and url parameters, while the last serves only the factory's dummy servlets from a
 * plain Jetty server. The security plugin is set on the shared registry and reset afterwards.
 */
package com.garvozo.metro;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.metro.common.ConnectionEvent.ConnectStatus;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.impl.protocol.websocket.servlet.ServletInstallExternal;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.exceptions.UpgradeException;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The refusals of incoming connections that {@code WebSocketFactory.createWebSocket} (HTTP status) and
 * {@code MetroWebSocket.onWebSocketOpen} (close code) make.
 */
public class ConnectionRefusalTest {

    /**
     * The url parameter of a probe that should pass; a url under another path is refused in the
     * first test.
     */
    static final String CALLER = "http://127.0.0.1:1/metro";

    @TempDir
    Path dir;

    static String controlUrl(String scheme, String port) {
        return scheme + "://127.0.0.1:" + port + "/metro/ws-control-servlet";
    }

    /**
     * Asks {@code controlUrl} for a websocket as a remote node would and returns the HTTP status of a refused upgrade,
     * the close code of a socket the node closes, or the first text it sends.
     */
    static Object upgrade(String controlUrl, String name, String uuid, String serializer, String url)
        throws Exception {
        ClientConnector connector = new ClientConnector();
        if (controlUrl.startsWith("wss")) {
            SslContextFactory.Client ssl = new SslContextFactory.Client(true);
            ssl.setEndpointIdentificationAlgorithm(null);
            connector.setSslContextFactory(ssl);
        }
        WebSocketClient client = new WebSocketClient(new HttpClient(new HttpClientTransportOverHTTP(connector)));
        client.start();
        try {
            Answer answer = new Answer();
            // The url parameter is URL-encoded because it carries ':' and '/', and it is left out
            // entirely when null, which the first test expects to give 400.
            Future<Session> session = client.connect(answer, URI.create(controlUrl + "?name=" + name + "&uuid=" + uuid
                + "&serializer=" + serializer
                + (url == null ? "" : "&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8)) + "&pingpong=true"));
            try {
                session.get(10, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // A refused handshake fails the future; its cause is taken as an UpgradeException
                // to read the HTTP status.
                return ((UpgradeException) e.getCause()).getResponseStatusCode();
            }
            // Once open, the node either sends text or closes the socket; whichever comes first is
            // the answer, within 10 seconds.
            return answer.first.get(10, TimeUnit.SECONDS);
        } finally {
            client.stop();
        }
    }

    /**
     * The first text or the close code a raw socket gets (public, for Jetty to reach its methods).
     */
    public static class Answer extends Session.Listener.AbstractAutoDemanding {
        /**
         * Completing a future a second time has no effect, so a close that follows the first text
         * leaves the text as the answer.
         */
        final CompletableFuture<Object> first = new CompletableFuture<>();

        @Override
        public void onWebSocketText(String text) {
            first.complete(text);
        }

        @Override
        public void onWebSocketClose(int code, String reason) {
            first.complete(code);
        }

        /**
         * Errors are ignored; if neither text nor close arrives, the wait in upgrade times out.
         */
        @Override
        public void onWebSocketError(Throwable cause) {
        }
    }

    /**
     * A fresh uuid makes each probe look like a new node unless a test passes an existing node's
     * localUUID.
     */
    static String uuid() {
        return UUID.randomUUID().toString();
    }

    @Test
    void aNodeRefusesUpgradesItMustNotAccept() throws Exception {
        Properties a = TestNodes.settings(dir, "node-a");
        // With Java serialization off, a probe asking for the java serializer gets 403.
        a.setProperty("allowJavaSerialization", "false");
        ConnectionFactoryRegistry registry = ConnectionFactoryRegistry.get();
        // The plugin approves every remote except the system name "unapproved", which a later
        // probe uses to get 403.
        registry.setConnectionSecurityPlugin((remote, url) ->
            remote.getSystemName().equals("unapproved") ? "SecurityFail: not approved" : "Approved");
        MetroNode node = MetroNode.start(a);
        try {
            String ws = controlUrl("ws", a.getProperty("webserver.http.port"));
            assertEquals("remoteConnectionId=node-a", upgrade(ws, "probe", uuid(), "protobuf", CALLER));
            assertEquals(403, upgrade(ws, "java-node", uuid(), "java", CALLER));
            assertEquals(403, upgrade(ws, "old-node", uuid(), "protobuf", "http://127.0.0.1:1/main/system"));
            assertEquals(403, upgrade(ws, "unapproved", uuid(), "protobuf", CALLER));
            assertEquals(400, upgrade(ws, "no-url", uuid(), "protobuf", null));
            // A probe with the node's own name, or another name with the node's own uuid, opens
            // and is then closed with 1008.
            assertEquals(1008, upgrade(ws, "node-a", uuid(), "protobuf", CALLER));
            assertEquals(1008, upgrade(ws, "other-name", a.getProperty("localUUID"), "protobuf", CALLER));

            // registered anew for another port, the factory refuses the port Jetty still serves
            Properties moved = new Properties();
            moved.putAll(a);
            moved.setProperty("webserver.http.port", String.valueOf(TestNodes.freePort()));
            moved.put("metricRegistryHook", new MetricRegistry());
            registry.addFactory(WebSocketFactory.WS_FACTORY_ID, WebSocketFactory.class, moved);
            // The replacement factory answers the port Jetty still serves with 403.
            assertEquals(403, upgrade(ws, "probe-2", uuid(), "protobuf", CALLER));
        } finally {
            node.stop();
            // ConnectionFactoryRegistry.get() holds state beyond this test, so the plugin is
            // cleared even when an assertion fails.
            registry.setConnectionSecurityPlugin(null);
        }
    }

    @Test
    void duplicatesAreClosedAndAccessDeniedComesAndGoes() throws Exception {
        Properties a = TestNodes.settings(dir, "node-a");
        MetroNode nodeA = MetroNode.start(a);
        Properties b = TestNodes.settings(dir, "node-b", TestNodes.url(a));
        try (TestNodes.Peer nodeB = TestNodes.startPeer(b)) {
            TestNodes.await("node-b Running on node-a",
                () -> "Running".equals(PeerNode.connectionStates(nodeA.getCentralManager()).get("node-b")));
            String ws = controlUrl("ws", a.getProperty("webserver.http.port"));
            // Once node-b runs on node-a, a second node-b, or node-b's uuid under another name, is
            // closed with 1008.
            assertEquals(1008, upgrade(ws, "node-b", uuid(), "protobuf", CALLER));
            assertEquals(1008, upgrade(ws, "node-c", b.getProperty("localUUID"), "protobuf", CALLER));

            // Takes the first connection node-a holds, which here is expected to be node-b's.
            ConnectionWatcher watcher = nodeA.getCentralManager().getConnections().iterator().next();
            var factory = (WebSocketFactory) ConnectionFactoryRegistry.get().getFactory(WebSocketFactory.WS_FACTORY_ID);
            // Denying and then clearing access moves that connection to AccessDenied and back to
            // Running, and node-b still reports node-a Running afterwards.
            factory.setRemoteAccessDenied(watcher.getId());
            assertEquals(ConnectStatus.AccessDenied, watcher.getStatus());
            factory.clearRemoteAccessDenied(watcher.getId());
            assertEquals(ConnectStatus.Running, watcher.getStatus());
            assertEquals(Map.of("node-a", "Running"), nodeB.call("connectionStates", null));
        } finally {
            nodeA.stop();
        }
    }

    @Test
    void theServletsOfADisabledNetworkAnswer403() throws Exception {
        Server jetty = new Server();
        // No port is set, so the connector binds a free one; getLocalPort reads it after start.
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler("/metro");
        // Installs the websocket container on the context so the servlets can perform upgrades.
        JettyWebSocketServletContainerInitializer.configure(context, null);
        for (ServletInstallExternal servlet : WebSocketFactory.getDummyServletsExternal()) {
            context.addServlet(servlet.servletClass(), "/" + servlet.name());
        }
        jetty.setHandler(context);
        jetty.start();
        try (var http = java.net.http.HttpClient.newHttpClient()) {
            String port = String.valueOf(connector.getLocalPort());
            // Both the websocket upgrade on the control servlet and a plain POST to the data
            // channel servlet answer 403.
            assertEquals(403, upgrade(controlUrl("ws", port), "probe", uuid(), "protobuf", CALLER));
            HttpResponse<Void> data = http.send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + port + "/metro/ws-datachannel-servlet?connectionId=probe&id=1"))
                .POST(HttpRequest.BodyPublishers.ofString("x")).build(), HttpResponse.BodyHandlers.discarding());
            assertEquals(403, data.statusCode());
        } finally {
            jetty.stop();
        }
    }
}
