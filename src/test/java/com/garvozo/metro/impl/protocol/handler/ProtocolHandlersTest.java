package com.garvozo.metro.impl.protocol.handler;

import com.garvozo.metro.TestNodes;
import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.ex.LocalException;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionEvent.ConnectStatus;
import com.garvozo.metro.common.ConnectionStateListener;
import com.garvozo.metro.common.TransportMessage;
import com.garvozo.metro.impl.protocol.OpCodes;
import com.garvozo.metro.impl.protocol.ProtocolHeader;
import com.garvozo.metro.impl.protocol.websocket.WebSocketConnection;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.impl.protocol.websocket.WebSocketProperties;
import com.garvozo.metro.impl.protocol.websocket.handler.PingHandler;

import com.codahale.metrics.MetricRegistry;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * What the protocol handlers do to a connection's pending acks and status. The frames a real connection writes
 * to its web socket are caught and handed back, decoded, to the handler of their op code, as the web socket does
 * with the frames of the remote: the connection talks to itself.
 */
class ProtocolHandlersTest {

    @TempDir
    static Path dir;
    static Properties settings;
    /** The remote's data channel: it answers every download with one byte and records the query. */
    static HttpServer remote;
    /**
     * Each entry is the request path, "?", and the query, for comparing with the expected download
     * URL.
     */
    static final BlockingQueue<String> downloads = new LinkedBlockingQueue<>();

    WebSocketFactory factory;
    final BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();
    final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startRemote() throws Exception {
        // The settings are static and shared by every test; each factory adds its own metric
        // registry to them.
        settings = TestNodes.settings(dir, "node-a");
        // Port 0 lets the system pick a free port; the connections read it back for their remote
        // URL.
        remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/", exchange -> {
            downloads.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            // The declared length of 1 matches the single byte written.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('x');
            exchange.close();
        });
        remote.start();
    }

    @AfterAll
    static void stopRemote() {
        remote.stop(0);
    }

    @BeforeEach
    void startFactory() throws Exception {
        settings.put(WebSocketProperties.METRIC_REGISTRY_HOOK, new MetricRegistry());
        factory = new WebSocketFactory();
        factory.initialize(settings);
    }

    @AfterEach
    void stopFactory() {
        factory.deInitialize();
    }

    @Test
    void acksCompleteAndErrorsFailThePendingAck() throws Exception {
        WebSocketConnection conn = connect(false);
        CompletableFuture<Void> data = new CompletableFuture<>();
        // Message id 7 has a pending ack; the ACK handled below completes it with null and removes
        // it.
        factory.addPendingAck((short) 7, data, OpCodes.DATA);
        conn.sendAck((short) 7, "node-b", false);
        deliver(conn);
        assertNull(data.get(1, TimeUnit.SECONDS));
        assertNull(factory.removePendingAck((short) 7));

        CompletableFuture<Void> refused = new CompletableFuture<>();
        factory.addPendingAck((short) 8, refused, OpCodes.DATA);
        // An error ack fails the pending future with a RemoteException carrying UNKNOWN_INTENT's
        // code.
        conn.sendErrorAck(new LocalException("no such intent", ErrorCodes.UNKNOWN_INTENT), (short) 8);
        deliver(conn);
        assertEquals(ErrorCodes.UNKNOWN_INTENT.getCode(), remoteError(refused).getErrorNum());
        // Each ack, plain or error, reports "reply" to the listeners.
        assertEquals(List.of("reply", "reply"), events);

        // a legacy ping asking for the UUID: the pinged side turns Running and acks with its UUID in the sender URL
        events.clear();
        CompletableFuture<Void> ping = conn.sendControlMsg(new ProtocolHeader().setMessageId((short) 9)
            .setOpCode(OpCodes.PING).setFlags((byte) 1).setSenderId("node-a"), true);
        // The first frame is the PING itself; the second, delivered below, is the ACK the pinged
        // side sent back.
        deliver(conn);
        assertEquals(ConnectStatus.Running, conn.getStatus());
        deliver(conn);
        assertNull(ping.get(1, TimeUnit.SECONDS));
        // The connection talks to itself, so the UUID it learns is the local one from the
        // settings.
        assertEquals(settings.getProperty("localUUID"), conn.getOutgoingRemoteUUID().orElse(null));
        assertEquals(List.of("Running", "reply", "ping"), events);

        // a web socket PING frame is answered by a PONG that the ACK handler takes
        CompletableFuture<Void> wsPing = new CompletableFuture<>();
        factory.addPendingAck((short) 10, wsPing, OpCodes.PING);
        // Handled directly rather than through a frame; its answer is the next frame written.
        new PingHandler("node-a", conn.getId(), false, conn)
            .handleMessage(new ProtocolHeader().setMessageId((short) 10).setOpCode(OpCodes.PING));
        assertEquals(OpCodes.ACK, deliver(conn).getOpCode());
        assertNull(wsPing.get(1, TimeUnit.SECONDS));
    }

    @Test
    void accessDeniedAndShutdownChangeTheStatus() throws Exception {
        WebSocketConnection outgoing = connect(false);
        WebSocketConnection incoming = connect(true);
        for (WebSocketConnection conn : List.of(outgoing, incoming)) {
            CompletableFuture<Void> ping = new CompletableFuture<>();
            factory.addPendingAck((short) 20, ping, OpCodes.PING);
            conn.sendAccessDeniedAck((short) 20);
            deliver(conn);
            assertEquals(ErrorCodes.ACCESS_DENIED.getCode(), remoteError(ping).getErrorNum());
            assertEquals(ConnectStatus.AccessDenied, conn.getStatus());
            // Id 21 has no pending ack, so this ACK only acts on the status.
            conn.sendAck((short) 21, "node-b", false);
            deliver(conn);
        }
        // only the side that dialled takes an ACK as access granted again
        assertEquals(ConnectStatus.Running, outgoing.getStatus());
        assertEquals(ConnectStatus.AccessDenied, incoming.getStatus());
        // Outgoing goes AccessDenied then Running; incoming stays AccessDenied, and each ACK adds
        // a "reply".
        assertEquals(List.of("AccessDenied", "Running", "reply", "AccessDenied", "reply"), events);

        events.clear();
        // a remote going down, to restart or not, leaves the connection Faulted so that it dials again
        outgoing.sendShutdownMsg(true);
        // Kept so the same SHUTDOWN can be handed in again after the local shutdown.
        ProtocolHeader restart = deliver(outgoing);
        assertEquals(ConnectStatus.Faulted, outgoing.getStatus());
        assertEquals(List.of("Faulted"), events);
        // once shut down locally, a SHUTDOWN from the remote changes nothing
        outgoing.shutdown(false, "test");
        outgoing.getMessageHandler(OpCodes.SHUTDOWN).handleMessage(restart, outgoing);
        assertEquals(ConnectStatus.Shutdown, outgoing.getStatus());
    }

    @Test
    void waitingMessageIsDownloadedAndItsOutcomeSettlesTheSend() throws Exception {
        WebSocketConnection conn = connect(false);
        CompletableFuture<Void> sent = new CompletableFuture<>();
        conn.storeForDownload(new ProtocolHeader().setMessageId((short) 30).setOpCode(OpCodes.DATA)
            .setSenderId("node-a"), new TransportMessage(InputStream.nullInputStream()), sent, true);
        assertEquals(OpCodes.DATA, deliver(conn).getOpCode());
        // The remote fetches the waiting message through its data channel by message id and
        // sender.
        assertEquals("/metro/ws-datachannel-servlet?id=30&connectionId=node-a", downloads.poll(10, TimeUnit.SECONDS));
        // the message is Java-serialized and this connection refuses that: the download answers with an ERROR
        deliver(conn);
        assertEquals(ErrorCodes.GENERAL_PROTOCOL_EXCEPTION.getCode(), remoteError(sent).getErrorNum());
    }

    /**
     * A connection of the factory to node-b whose web socket writes go to {@link #frames} and whose events go to
     * {@link #events}; it refuses Java-serialized messages.
     */
    private WebSocketConnection connect(boolean incoming) {
        Properties p = new Properties();
        p.setProperty(WebSocketProperties.PROP_REMOTE_URL, "http://127.0.0.1:" + remote.getAddress().getPort() + "/metro");
        p.setProperty(WebSocketProperties.PROP_REMOTE_SYSTEM_ID, "node-b");
        // This refusal is what turns the download in the last test into an ERROR.
        p.setProperty(WebSocketProperties.PROP_ALLOW_JAVA_SERIALIZATION, "false");
        if (incoming) {
            // The receiving side is given a random remote UUID.
            p.setProperty(WebSocketProperties.PROP_IS_RECEIVER, "true");
            p.setProperty(WebSocketProperties.PROP_REMOTE_UUID, UUID.randomUUID().toString());
        }
        WebSocketConnection conn = (WebSocketConnection) factory.createConnection(p);
        // sendBinary and sendPong capture the buffer and succeed at once so sends complete; isOpen
        // is true. Any other method answers null, which throws NullPointerException where its
        // return type is primitive.
        conn.setSession((Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Session.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "sendBinary", "sendPong" -> {
                    frames.add((ByteBuffer) args[0]);
                    ((Callback) args[1]).succeed();
                    yield null;
                }
                case "isOpen" -> true;
                default -> null;
            }));
        conn.addConnectionStateListener(new ConnectionStateListener() {
            public void connectionChanged(ConnectionEvent event) {
                events.add(event.getNewStatus().name());
            }

            public void receivedPing() {
                events.add("reply");
            }

            public void receivedPing(long pingMillis) {
                events.add("ping");
            }

            public void reportError(String errMsg) {
                events.add("error: " + errMsg);
            }
        });
        return conn;
    }

    /**
     * Hands the next frame the connections wrote to {@code to}'s handler of its op code, as the web socket does.
     */
    private ProtocolHeader deliver(WebSocketConnection to) throws Exception {
        // Waits up to 10 seconds; no frame by then fails the test rather than hanging it.
        ByteBuffer frame = frames.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame, "no frame was written");
        ProtocolHeader header = ProtocolHeader.decodeByteBuffer(frame);
        // The handler is chosen by the decoded op code, as for a frame from the remote.
        to.getMessageHandler(header.getOpCode()).handleMessage(header, to);
        return header;
    }

    private static RemoteException remoteError(CompletableFuture<Void> future) {
        // The failure arrives wrapped in ExecutionException; its cause must be the
        // RemoteException.
        return assertInstanceOf(RemoteException.class,
            assertThrows(ExecutionException.class, () -> future.get(1, TimeUnit.SECONDS)).getCause());
    }
}
