package com.garvozo.metro;

import com.garvozo.metro.api.MetroProtobufRegistryTest;
import com.garvozo.metro.api.MetroProtobufRegistryTest.Reading;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.broadcast.BroadcastEvent;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.garvozo.metro.pki.GatewayNetworkCRL;
import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager.Diff;
import com.google.gson.JsonElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Path;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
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
 * Payloads of a service call between two nodes on a protobuf connection: every built-in type as an argument (declared
 * as Object and as its own type) and as a return value, a user type with a JSON codec, a thrown exception, and a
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

        @SuppressWarnings("unused")
        Object[] typed(boolean z, byte b, short s, int i, long l, float f, double d, Boolean zz, Byte bb, Short ss,
                       Integer ii, Long ll, Float ff, Double dd, String str, BigInteger big, Date date,
                       java.sql.Date sqlDate, Time time, Timestamp stamp, UUID uuid, Color color, Font font,
                       Point point, int[] ints, Long[] longs, Object[] objects, List<?> list, Set<?> set,
                       Collection<?> collection, Map<?, ?> map, JsonElement json, Throwable error,
                       ServiceResponse response, ServiceState state, ServerId.ActivityLevel level,
                       BroadcastEvent event, Diff diff, GatewayNetworkCertificate.Digest certDigest,
                       GatewayNetworkCRL.Digest crlDigest);

        Reading reading(Reading reading);

        Duration javaOnly(Duration duration);

        void fail(String message) throws Exception;
    }

    public static class Peer extends PeerNode implements PayloadService {

        protected Peer(MetroNode node) {
            super(node);
        }

        public static Peer start(Properties settings) throws Exception {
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
        public Object[] typed(boolean z, byte b, short s, int i, long l, float f, double d, Boolean zz, Byte bb,
                              Short ss, Integer ii, Long ll, Float ff, Double dd, String str, BigInteger big,
                              Date date, java.sql.Date sqlDate, Time time, Timestamp stamp, UUID uuid, Color color,
                              Font font, Point point, int[] ints, Long[] longs, Object[] objects, List<?> list,
                              Set<?> set, Collection<?> collection, Map<?, ?> map, JsonElement json,
                              Throwable error, ServiceResponse response, ServiceState state,
                              ServerId.ActivityLevel level, BroadcastEvent event, Diff diff,
                              GatewayNetworkCertificate.Digest certDigest, GatewayNetworkCRL.Digest crlDigest) {
            return new Object[] {z, b, s, i, l, f, d, zz, bb, ss, ii, ll, ff, dd, str, big, date, sqlDate, time,
                stamp, uuid, color, font, point, ints, longs, objects, list, set, collection, map, json, error,
                response, state, level, event, diff, certDigest, crlDigest};
        }

        @Override
        public Reading reading(Reading reading) {
            return new Reading(reading.name() + "!", reading.value() * 2);
        }

        @Override
        public Duration javaOnly(Duration duration) {
            return duration.multipliedBy(2);
        }

        @Override
        public void fail(String message) {
            throw new IllegalStateException(message);
        }
    }

    private static Properties settings(Path dir, String name, boolean allowJava, String... remoteUrls)
        throws Exception {
        Properties p = TestNodes.settings(dir, name, remoteUrls);
        p.setProperty("allowJavaSerialization", String.valueOf(allowJava));
        return p;
    }

    @Test
    void builtInTypesCrossAServiceCallBetweenTwoNodes() throws Exception {
        MetroProtobufRegistryTest.registerReadingCodec();
        Properties a = settings(dir, "node-a", true);
        MetroNode nodeA = MetroNode.start(a);
        try (TestNodes.Peer ignored = TestNodes.startPeer(Peer.class, settings(dir, "node-b", true, TestNodes.url(a)))) {
            ServerId b = ServerId.fromString("node-b");
            var services = nodeA.getCentralManager().getServiceManager();
            TestNodes.await("PayloadService available on node-b",
                () -> services.checkServiceAvailability(b, PayloadService.class) == ServiceState.Available);
            assertEquals(List.of("protobuf"),
                nodeA.getCentralManager().getConnections().stream().map(ConnectionWatcher::getSerializer).toList());
            PayloadService service = services.getService(b, PayloadService.class).get();

            List<Object> values = new ArrayList<>(MetroProtobufRegistryTest.scalars());
            values.addAll(MetroProtobufRegistryTest.arrays());
            values.addAll(MetroProtobufRegistryTest.collections());
            values.addAll(MetroProtobufRegistryTest.jsonElements());
            values.addAll(MetroProtobufRegistryTest.metroTypes());
            values.add(new IllegalArgumentException("bad", new IllegalStateException("cause")));
            values.add(null);
            for (Object value : values) {
                assertArrivedEqual(value, service.echo(value));
            }

            Diff diff = MetroProtobufRegistryTest.trustDiff();
            Object[] sent = {true, (byte) 7, (short) -3, 42, Long.MAX_VALUE, 1.5f, Math.E, false, Byte.MIN_VALUE,
                Short.MAX_VALUE, -1, 5L, Float.MAX_VALUE, -0.25, "text", BigInteger.TEN.pow(30), new Date(1),
                java.sql.Date.valueOf("2000-01-01"), Time.valueOf("23:59:59"), new Timestamp(2), new UUID(1, 2),
                Color.ORANGE, new Font("Serif", Font.ITALIC, 9), new Point(3, 4), new int[] {1}, new Long[] {2L, null},
                new Object[] {"x", 1}, new LinkedList<>(List.of(1)), new HashSet<>(Set.of("c")),
                new ArrayList<>(List.of("c")), new HashMap<>(Map.of(1, "one")),
                MetroProtobufRegistryTest.jsonElements().get(0), new RuntimeException("r"),
                new ServiceResponse(3, null, null), ServiceState.ServerUnavailable, ServerId.ActivityLevel.Basic,
                new BroadcastEvent("t", new HashMap<>()), diff, diff.getIssuerCertsToRemove().iterator().next(),
                diff.getTrustedCrlsToRemove().iterator().next()};
            Method typed = Arrays.stream(PayloadService.class.getMethods())
                .filter(m -> m.getName().equals("typed")).findFirst().orElseThrow();
            Object[] got = (Object[]) typed.invoke(service, sent);
            assertEquals(sent.length, got.length);
            for (int i = 0; i < sent.length; i++) {
                assertArrivedEqual(sent[i], got[i]);
            }

            assertEquals(new Reading("r!", 3.0), service.reading(new Reading("r", 1.5)));

            // no protobuf serializer: the invocation and the result go through the Java codec
            long javaCoded = ProtobufUtil.getNonProtobufMsgCounter().getCount();
            assertEquals(Duration.ofSeconds(6), service.javaOnly(Duration.ofSeconds(3)));
            assertTrue(ProtobufUtil.getNonProtobufMsgCounter().getCount() >= javaCoded + 2);

            Exception thrown = assertThrows(Exception.class, () -> service.fail("boom"));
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
        Logger.getRootLogger().addAppender(appender);
        Properties a = settings(dir, "node-a", false);
        MetroNode nodeA = MetroNode.start(a);
        try (TestNodes.Peer ignored = TestNodes.startPeer(Peer.class, settings(dir, "node-b", false, TestNodes.url(a)))) {
            // the route list that node-b sends is Java-framed
            TestNodes.await("node-a refusing a Java-serialized message", () -> errors.stream()
                .anyMatch(e -> e.contains("is Java-serialized, but Java serialization is disabled on this gateway")));
            ServerId b = ServerId.fromString("node-b");
            var services = nodeA.getCentralManager().getServiceManager();
            assertEquals(ServiceState.ServerUnavailable, services.checkServiceAvailability(b, PayloadService.class));
            PayloadService service = services.getService(b, PayloadService.class).get();
            Exception thrown = assertThrows(Exception.class, () -> service.javaOnly(Duration.ZERO));
            assertInstanceOf(ServiceUnavailableException.class, thrown.getCause());
        } finally {
            Logger.getRootLogger().removeAppender(appender);
            nodeA.stop();
        }
    }
}
