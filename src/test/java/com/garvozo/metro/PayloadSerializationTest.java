/*
 * Sends payloads through a PayloadService proxy that node-a obtains for node-b, where Peer
 * implements the service by returning or transforming what it receives. The first test waits for
 * the service to become Available, then round-trips values declared as Object, a call whose
 * parameters carry their own types, a Reading with its registered codec, a Duration through the
 * Java codec and a remote exception. assertArrivedEqual compares what was sent with what came
 * back. The second test turns Java serialization off on both nodes and watches the log for the
 * refusal, after which node-b's service stays unavailable.
 */
package com.garvozo.metro;

import com.garvozo.metro.api.MetroProtobufRegistryTest;
import com.garvozo.metro.api.MetroProtobufRegistryTest.Reading;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.broadcast.BroadcastEvent;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager.Diff;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.metro.api.MetroProtobufRegistryTest.assertArrivedEqual;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Payloads of a service call between two nodes on a protobuf connection: built-in types of each family as arguments
 * (declared as Object and as their own types) and as return values, a user type with a JSON codec, a thrown exception, and a
 * Serializable type that only the Java codec carries.
 */
class PayloadSerializationTest {

    @TempDir
    Path dir;

    /**
     * Offered by the peer; each method hands back what it received.
     */
    public interface PayloadService {
        Object echo(Object value);

        /**
         * Each argument is declared with its own type, unlike echo, whose parameter is Object.
         */
        Object[] typed(int i, Color color, Long[] longs, Set<?> set, JsonElement json, Throwable error, Diff diff);

        Reading reading(Reading reading);

        Duration javaOnly(Duration duration);

        void fail(String message) throws Exception;
    }

    public static class Peer extends PeerNode implements PayloadService {

        protected Peer(MetroNode node) {
            super(node);
        }

        public static Peer start(Properties settings) throws Exception {
            // Registers the Reading codec before the node starts, then offers this peer as the
            // PayloadService implementation.
            MetroProtobufRegistryTest.registerReadingCodec();
            Peer peer = new Peer(MetroNode.start(settings));
            peer.node.getCentralManager().getServiceManager().registerService(PayloadService.class, peer);
            return peer;
        }

        @Override
        public Object echo(Object value) {
            return value;
        }

        @Override
        public Object[] typed(int i, Color color, Long[] longs, Set<?> set, JsonElement json, Throwable error,
                              Diff diff) {
            // Returns the arguments in parameter order so the test can compare them position by
            // position.
            return new Object[] {i, color, longs, set, json, error, diff};
        }

        @Override
        public Reading reading(Reading reading) {
            // For example, Reading("r", 1.5) comes back as Reading("r!", 3.0).
            return new Reading(reading.name() + "!", reading.value() * 2);
        }

        @Override
        public Duration javaOnly(Duration duration) {
            // Three seconds come back as six.
            return duration.multipliedBy(2);
        }

        @Override
        public void fail(String message) {
            // The test checks that this method is the top stack frame of the exception node-a
            // receives.
            throw new IllegalStateException(message);
        }
    }

    private static Properties settings(Path dir, String name, boolean allowJava, String... remoteUrls)
        throws Exception {
        Properties p = TestNodes.settings(dir, name, remoteUrls);
        // Each test sets the flag on both nodes: true in the first test and false in the second.
        p.setProperty("allowJavaSerialization", String.valueOf(allowJava));
        return p;
    }

    @Test
    void builtInTypesCrossAServiceCallBetweenTwoNodes() throws Exception {
        // node-a decodes Reading too, so the codec is registered on this side as well.
        MetroProtobufRegistryTest.registerReadingCodec();
        Properties a = settings(dir, "node-a", true);
        MetroNode nodeA = MetroNode.start(a);
        try (TestNodes.Peer ignored = TestNodes.startPeer(Peer.class, settings(dir, "node-b", true, TestNodes.url(a)))) {
            ServerId b = ServerId.fromString("node-b");
            var services = nodeA.getCentralManager().getServiceManager();
            // The service is registered only after node-b starts, so availability is polled.
            TestNodes.await("PayloadService available on node-b",
                () -> services.checkServiceAvailability(b, PayloadService.class) == ServiceState.Available);
            // node-a holds one connection, and it uses the protobuf serializer.
            assertEquals(List.of("protobuf"),
                nodeA.getCentralManager().getConnections().stream().map(ConnectionWatcher::getSerializer).toList());
            PayloadService service = services.getService(b, PayloadService.class).get();

            // Includes a map with a null value, a JSON object with a null member, an exception
            // with a cause, and a bare null.
            for (Object value : Arrays.asList(new Timestamp(2), new Object[] {"x", 1}, new LinkedList<>(List.of(1)),
                new HashMap<>(Map.of(1, List.of("one"))), new BroadcastEvent("t", new HashMap<>()),
                Collections.unmodifiableMap(new HashMap<>(Collections.singletonMap("k", null))),
                JsonParser.parseString("{\"z\":null}"),
                new IllegalArgumentException("bad", new IllegalStateException("cause")), null)) {
                assertArrivedEqual(value, service.echo(value));
            }

            // A null element checks that arrays carry nulls.
            Long[] longs = {2L, null};
            Set<?> set = new HashSet<>(Set.of("c"));
            JsonElement json = JsonParser.parseString("{\"a\":[1,2.5,\"s\",true],\"o\":{\"n\":-3}}");
            RuntimeException error = new RuntimeException("r");
            Diff diff = MetroProtobufRegistryTest.trustDiff();
            Object[] sent = {42, Color.ORANGE, longs, set, json, error, diff};
            Object[] got = service.typed(42, Color.ORANGE, longs, set, json, error, diff);
            assertEquals(sent.length, got.length);
            for (int i = 0; i < sent.length; i++) {
                assertArrivedEqual(sent[i], got[i]);
            }

            assertEquals(new Reading("r!", 3.0), service.reading(new Reading("r", 1.5)));

            // no protobuf serializer: the invocation and the result go through the Java codec
            long javaCoded = ProtobufUtil.getNonProtobufMsgCounter().getCount();
            assertEquals(Duration.ofSeconds(6), service.javaOnly(Duration.ofSeconds(3)));
            // At least two Java-coded messages, the invocation and the result, raise the counter;
            // other traffic may add more.
            assertTrue(ProtobufUtil.getNonProtobufMsgCounter().getCount() >= javaCoded + 2);

            Exception thrown = assertThrows(Exception.class, () -> service.fail("boom"));
            // The remote exception arrives as the cause of what the proxy throws, keeping its
            // message and stack trace.
            IllegalStateException remote = assertInstanceOf(IllegalStateException.class, thrown.getCause());
            assertEquals("boom", remote.getMessage());
            assertEquals(Peer.class.getName(), remote.getStackTrace()[0].getClassName());
            assertEquals("fail", remote.getStackTrace()[0].getMethodName());
        } finally {
            nodeA.stop();
        }
    }

    @Test
    void javaSerializedMessagesAreRefusedWhereJavaSerializationIsOff() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        // Collects each log line with its stack trace text; the list is thread-safe because
        // appends may come from node threads.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                errors.add(event.getRenderedMessage() + " " + Arrays.toString(event.getThrowableStrRep()));
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // Attached to the root logger so the nodes' log output reaches it.
        Logger.getRootLogger().addAppender(appender);
        Properties a = settings(dir, "node-a", false);
        MetroNode nodeA = MetroNode.start(a);
        try (TestNodes.Peer ignored = TestNodes.startPeer(Peer.class, settings(dir, "node-b", false, TestNodes.url(a)))) {
            // the route list that node-b sends is Java-framed
            TestNodes.await("node-a refusing a Java-serialized message", () -> errors.stream()
                .anyMatch(e -> e.contains("is Java-serialized, but Java serialization is disabled on this gateway")));
            ServerId b = ServerId.fromString("node-b");
            var services = nodeA.getCentralManager().getServiceManager();
            // With the route list refused, node-a reports node-b's server as unavailable for the
            // service.
            assertEquals(ServiceState.ServerUnavailable, services.checkServiceAvailability(b, PayloadService.class));
            PayloadService service = services.getService(b, PayloadService.class).get();
            Exception thrown = assertThrows(Exception.class, () -> service.javaOnly(Duration.ZERO));
            // A call still fails through the proxy, with ServiceUnavailableException as the cause.
            assertInstanceOf(ServiceUnavailableException.class, thrown.getCause());
        } finally {
            // Removed even on failure so later tests do not log into this appender.
            Logger.getRootLogger().removeAppender(appender);
            nodeA.stop();
        }
    }
}
