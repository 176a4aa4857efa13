/*
 * Values of each serializer family go through the registry's Object serializer to bytes and back,
 * and assertArrivedEqual checks what arrives. Arrays are compared by content, throwables by class
 * name, message, stack frames and cause, and service responses part by part. For other values the
 * class must also match, unless the arriving class is an unmodifiable or immutable one. Other
 * tests use the service invocation and response serializers directly for user JSON types and
 * Java-serialized results, and check that unknown types and malformed data are refused with the
 * serialization or deserialization exception.
 */
package com.garvozo.metro.api;

import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.impl.broadcast.BroadcastEvent;
import com.garvozo.metro.impl.protoserializers.ServiceInvocationSerializer;
import com.garvozo.metro.impl.protoserializers.ServiceResponseSerializer;
import com.garvozo.metro.impl.protoserializers.generic.UserDefinedJsonSerializer;
import com.garvozo.metro.impl.services.ServiceInvocation;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.garvozo.metro.pki.GatewayNetworkCRL;
import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;
import com.garvozo.metro.protocolbuffers.ExceptionProto.ExceptionPB;
import com.garvozo.metro.protocolbuffers.ServiceInvocationProto.ServiceInvocationPB;
import com.garvozo.metro.protocolbuffers.ServiceResponseProto.ServiceResponsePB;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every serializer family of the registry: values go through the Object serializer (the lookup by Java class on
 * the way out, by type URL on the way back) and through bytes, as on the wire.
 */
public class MetroProtobufRegistryTest {

    /**
     * A user type that only a registered generic JSON codec carries.
     */
    public record Reading(String name, double value) {
    }

    /**
     * Registers the JSON codec of {@link Reading} in this class loader's registry.
     */
    public static void registerReadingCodec() {
        // The codec is keyed by the class name: Reading("r", 1.5) is written as
        // {"name":"r","value":1.5}, and the decoder builds the record back from those two members.
        MetroProtobufRegistry.get().registerGenericJsonCodec(Reading.class.getName(), o -> {
            JsonObject json = new JsonObject();
            json.addProperty("name", ((Reading) o).name());
            json.addProperty("value", ((Reading) o).value());
            return json;
        }, json -> new Reading(json.getAsJsonObject().get("name").getAsString(),
            json.getAsJsonObject().get("value").getAsDouble()));
    }

    private static List<Object> scalars() {
        // Includes edge values: Long.MIN_VALUE, a BigInteger outside the long range, a non-ASCII
        // string, a leap day in each date type, and a Color with an alpha value.
        return List.of(true, (byte) -7, (short) 300, 42, Long.MIN_VALUE, 1.5f, -Math.PI, "text €",
            new BigInteger("-123456789012345678901234567890"), new Date(1_700_000_000_123L),
            java.sql.Date.valueOf("2024-02-29"), Time.valueOf("13:45:10"), Timestamp.valueOf("2024-02-29 13:45:10.123"),
            UUID.fromString("3f0c2a8e-6a43-4f3b-9d51-1a2b3c4d5e6f"), new Color(10, 20, 30, 40),
            new Font("Dialog", Font.BOLD, 14), new Point(-5, 9));
    }

    private static List<Object> arrays() {
        // Each boxed array holds a null, so nulls must survive. The mixed Object[] has no shared
        // element class, so it must come back as an Object[].
        return List.of(new boolean[] {true, false}, new Boolean[] {true, null}, new byte[] {-1, 2},
            new Byte[] {3, null}, new short[] {-4}, new Short[] {5, null}, new int[] {1, 2, 3},
            new Integer[] {null, 7}, new long[] {Long.MAX_VALUE}, new Long[] {8L, null}, new float[] {0.5f},
            new Float[] {null, -1.25f}, new double[] {Double.MIN_VALUE}, new Double[] {2.5, null},
            new String[] {"a", null, ""}, new Date[] {new Date(0), null}, new Object[] {1, "two", 3.0, null});
    }

    private static List<Object> collections() {
        // Several concrete classes appear because assertArrivedEqual also requires the arriving
        // class to match. The List.of and Map.of values are exempt from that check through the
        // immutable class-name rule.
        return List.of(new ArrayList<>(List.of(1, 2, 3)), new LinkedList<>(List.of("a", "b")), List.of(new Point(1, 2)),
            new HashSet<>(Set.of(UUID.fromString("3f0c2a8e-6a43-4f3b-9d51-1a2b3c4d5e6f"))),
            EnumSet.of(ServiceState.Available, ServiceState.Unknown), new TreeSet<>(Set.of("x", "y")),
            new HashMap<>(Map.of("k", 1, 2, List.of("v"))), new LinkedHashMap<>(Map.of("z", 0)),
            new ConcurrentHashMap<>(Map.of("c", true)), new TreeMap<>(Map.of("b", 2L, "a", 1L)),
            Map.of("nested", new HashMap<>(Map.of("deep", "value"))));
    }

    private static List<Object> jsonElements() {
        return List.of(JsonParser.parseString("{\"a\":[1,2.5,\"s\",true],\"o\":{\"n\":-3}}"),
            JsonParser.parseString("[1,null,{}]"), new JsonPrimitive("s"), new JsonPrimitive(false),
            new JsonPrimitive(12L), new JsonPrimitive(0.125), JsonNull.INSTANCE);
    }

    private static List<Object> metroTypes() throws Exception {
        // Every constant of both enums is sent.
        List<Object> values = new ArrayList<>(List.of(ServiceState.values()));
        values.addAll(List.of(ServerId.ActivityLevel.values()));
        values.add(new BroadcastEvent("broadcast_topic.sample", new HashMap<>(Map.of("n", 3, "s", "v"))));
        // A successful response with a result, and a failed one with a message and an exception,
        // the latter compared through its exception.
        values.add(new ServiceResponse(List.of("result"), null, null));
        values.add(new ServiceResponse(null, "failed", new IllegalStateException("failed")));
        values.add(trustDiff());
        return values;
    }

    /**
     * A trust list Diff with a certificate and a CRL in each direction, and their digests.
     */
    public static GatewayNetworkTrustListManager.Diff trustDiff() throws Exception {
        // The certificate is self-signed, with the same name as subject and issuer, and valid for
        // 86_400_000 ms, one day.
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=sample");
        Date now = new Date();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
        var cert = new GatewayNetworkCertificate(new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L), name,
                keys.getPublic()).build(signer)));
        // The CRL is signed with the same key and lists serial 2 with reason code 0.
        var crl = new GatewayNetworkCRL(new JcaX509CRLConverter().getCRL(
            new X509v2CRLBuilder(name, now).addCRLEntry(BigInteger.TWO, now, 0).build(signer)));
        // The Diff carries additions and removals; the removals are keyed by the digests of the
        // same certificate and CRL.
        return GatewayNetworkTrustListManager.Diff.builder().addTrustedCert(cert).addIssuerCrl(crl)
            .addRejectedCert(cert).removeIssuerCert(cert.getDigest()).removeTrustedCrl(crl.getDigest()).build();
    }

    /**
     * Through the Object serializer, to bytes and back.
     */
    static Object roundTrip(Object value) throws Exception {
        ProtobufSerializable<Object, Message> any = MetroProtobufRegistry.get().getByJavaClass(Object.class);
        // The message is turned into bytes and parsed with its own parser type, so the value takes
        // the same path it would take over a connection.
        byte[] bytes = any.toProtobufMessage(value).toByteArray();
        return any.fromProtobufMessage(any.getProtoMsgInstance().getParserForType().parseFrom(bytes));
    }

    /**
     * Equal, where arrays are compared by content, exceptions by class, message, cause and stack frames, and
     * service responses by their parts.
     */
    public static void assertArrivedEqual(Object expected, Object actual) {
        // Causes are compared recursively; the recursion ends when both causes are null and fall
        // through to the final assertEquals(null, null).
        if (expected instanceof Throwable e && actual instanceof Throwable a) {
            assertEquals(e.getClass().getName(), a.getClass().getName());
            assertEquals(e.getMessage(), a.getMessage());
            assertEquals(frames(e), frames(a));
            assertArrivedEqual(e.getCause(), a.getCause());
        } else if (expected instanceof ServiceResponse e && actual instanceof ServiceResponse a) {
            assertArrivedEqual(e.getResult(), a.getResult());
            assertEquals(e.getExceptionMessage(), a.getExceptionMessage());
            // Only a failed response's exception is compared; for a successful one both sides pass
            // null.
            assertArrivedEqual(e.successful() ? null : e.getException(), a.successful() ? null : a.getException());
        } else if (expected != null && expected.getClass().isArray()) {
            // The exact array class must match, so an int[] arriving as an Integer[] fails.
            assertEquals(expected.getClass(), actual.getClass());
            // Wrapping each array in an Object[] lets deepEquals compare primitive arrays by
            // content too.
            assertTrue(Arrays.deepEquals(new Object[] {expected}, new Object[] {actual}),
                () -> Arrays.deepToString(new Object[] {expected, actual}));
        } else {
            assertEquals(expected, actual);
            // the same class, where the serializer keeps it
            if (actual != null && !actual.getClass().getName().matches(".*(Unmodifiable|Immutable).*")) {
                assertSame(expected.getClass(), actual.getClass());
            }
        }
    }

    /**
     * Frames include the file name and line number, so the stack trace must arrive complete for
     * exceptions to compare equal.
     */
    private static List<String> frames(Throwable t) {
        return Arrays.stream(t.getStackTrace())
            .map(f -> f.getClassName() + "." + f.getMethodName() + "(" + f.getFileName() + ":" + f.getLineNumber() + ")")
            .toList();
    }

    private static void assertAllRoundTrip(List<Object> values) throws Exception {
        for (Object value : values) {
            assertArrivedEqual(value, roundTrip(value));
        }
    }

    @Test
    void scalarsRoundTrip() throws Exception {
        assertAllRoundTrip(scalars());
        // assertEquals uses equals, and Double.equals treats NaN as equal to NaN, so NaN passes
        // where == would fail.
        assertAllRoundTrip(List.of(Double.NaN, Float.NEGATIVE_INFINITY, "", BigInteger.ZERO, new Date(0)));
        assertNull(roundTrip(null));
    }

    @Test
    void arraysRoundTrip() throws Exception {
        assertAllRoundTrip(arrays());
        // an Object[] whose elements share one class travels as an array of that class
        assertArrayEquals(new Integer[] {1, null, 2}, (Integer[]) roundTrip(new Object[] {1, null, 2}));
    }

    @Test
    void collectionsAndMapsRoundTrip() throws Exception {
        assertAllRoundTrip(collections());
        // The Collection serializer is called directly with no bytes in between, and equality is
        // checked without the class rule.
        ProtobufSerializable<Collection<?>, Message> collection = MetroProtobufRegistry.get().getByJavaClass(Collection.class);
        for (Collection<?> value : List.of(new ArrayList<>(List.of(1)), new HashSet<>(Set.of("a")))) {
            assertEquals(value, collection.fromProtobufMessage(collection.toProtobufMessage(value)));
        }
        // a LinkedHashMap keeps its order; a list or map of another kind arrives unmodifiable
        Map<Object, Object> ordered = new LinkedHashMap<>();
        ordered.put("z", 1);
        ordered.put("a", 2);
        // Insertion order "z", "a" is kept and not sorted.
        assertEquals(List.of("z", "a"), new ArrayList<>(((Map<?, ?>) roundTrip(ordered)).keySet()));
        // A List.of value comes back unmodifiable, so add throws.
        assertThrows(UnsupportedOperationException.class, () -> ((List<Object>) roundTrip(List.of(1))).add(2));
        assertThrows(UnsupportedOperationException.class, () -> ((Map<Object, Object>) roundTrip(Map.of(1, 2))).put(3, 4));
    }

    @Test
    void jsonAndUserDefinedTypesRoundTrip() throws Exception {
        assertAllRoundTrip(jsonElements());
        // The codec must be registered before the invocation below is serialized and read back.
        registerReadingCodec();
        Reading reading = new Reading("r", 1.5);
        // as a service argument and as a service result: the type is unknown to the registry, so its codec carries it
        var invocationSerializer = new ServiceInvocationSerializer();
        // The argument types include the primitive int.class, which must come back as int.class
        // and not Integer.class.
        ServiceInvocation invocation = invocationSerializer.fromProtobufMessage(invocationSerializer.toProtobufMessage(
            new ServiceInvocation("svc", 2, "m", new Class<?>[] {Reading.class, int.class}, new Object[] {reading, 3})));
        assertEquals(List.of(reading, 3), Arrays.asList(invocation.getArguments()));
        assertEquals(List.of(Reading.class, int.class), Arrays.asList(invocation.getArgTypes()));
        var responseSerializer = new ServiceResponseSerializer();
        assertEquals(reading, responseSerializer.fromProtobufMessage(responseSerializer.toProtobufMessage(
            new ServiceResponse(reading, null, null))).getResult());
    }

    @Test
    void exceptionsKeepClassMessageCauseAndStackTrace() throws Exception {
        // A three-level cause chain, the innermost without a message, so null messages are
        // compared too.
        Exception error = new IllegalStateException("outer", new java.io.IOException("inner", new RuntimeException()));
        assertArrivedEqual(error, roundTrip(error));
        assertArrivedEqual(new Error("fatal"), roundTrip(new Error("fatal")));
        // a class the receiver does not know arrives as an Exception with the same message
        Object unknown = MetroProtobufRegistry.get().getByJavaClass(Throwable.class).fromProtobufMessage(
            ExceptionPB.newBuilder().setExceptionClassName("no.such.Failure").setMessage("m").build());
        // The unknown class name yields a plain Exception, not a subclass.
        assertEquals(Exception.class, unknown.getClass());
        assertEquals("m", ((Exception) unknown).getMessage());
    }

    @Test
    void metroTypesRoundTrip() throws Exception {
        assertAllRoundTrip(metroTypes());
        var diff = trustDiff();
        // The removal digests are taken from the Diff and sent on their own.
        var digest = diff.getIssuerCertsToRemove().iterator().next();
        var crlDigest = diff.getTrustedCrlsToRemove().iterator().next();
        assertArrivedEqual(digest, roundTrip(digest));
        assertArrivedEqual(crlDigest, roundTrip(crlDigest));
        // a result without a protobuf serializer is carried Java-serialized inside the response
        var responseSerializer = new ServiceResponseSerializer();
        var pb = responseSerializer.toProtobufMessage(new ServiceResponse(Duration.ofSeconds(3), null, null));
        // Duration has no protobuf serializer, so the response carries it Java-serialized.
        assertTrue(pb.hasJavaSerializedResult());
        assertEquals(Duration.ofSeconds(3), responseSerializer.fromProtobufMessage(pb).getResult());
    }

    @Test
    void unknownTypesAndBadDataAreRefused() throws Exception {
        MetroProtobufRegistry registry = MetroProtobufRegistry.get();
        // Through the Object serializer the same Duration is refused, unlike inside a service
        // response.
        assertThrows(ProtobufSerializationException.class, () -> roundTrip(Duration.ZERO));
        // A list of mixed element types is refused, whereas a mixed Object[] is accepted.
        assertThrows(ProtobufSerializationException.class, () -> roundTrip(new ArrayList<>(List.of(1, "mixed"))));
        ProtobufSerializable<Object, Message> any = registry.getByJavaClass(Object.class);
        // an Any of a type nobody registered, and one whose bytes are not the message its type URL names
        Any string = Any.pack(registry.getByJavaClass(String.class).toProtobufMessage("s"));
        for (Any bad : List.of(string.toBuilder().setTypeUrl("type.googleapis.com/no.Such").build(),
                string.toBuilder().setValue(ByteString.copyFrom(new byte[] {0x0a, 0x7f})).build())) {
            // Both altered values are wrapped in AnyObjectPB, the message the Object serializer
            // reads.
            assertThrows(ProtobufDeserializationException.class,
                () -> any.fromProtobufMessage(AnyObjectPB.newBuilder().setValue(bad).build()));
        }
        // a service argument of a class the receiver does not know
        assertThrows(ProtobufDeserializationException.class, () -> new ServiceInvocationSerializer().fromProtobufMessage(
            ServiceInvocationPB.newBuilder().setServiceId("svc").setMethodName("m").addArgClasses("no.such.Type")
                .addArgs(string).build()));
        // a user type whose decoder is unknown on the receiving side
        Any unknownUserType = Any.pack(registry.getByJavaClass(UserDefinedJsonSerializer.class)
            .toProtobufMessage(new UserDefinedJsonSerializer.UserDefinedObject(new JsonArray(), "no.such.Type")));
        // The type name has no decoder registered on the receiving side, so reading the response
        // result must fail.
        assertThrows(ProtobufDeserializationException.class, () -> new ServiceResponseSerializer().fromProtobufMessage(
            ServiceResponsePB.newBuilder().setResult(unknownUserType).build()));
    }
}
