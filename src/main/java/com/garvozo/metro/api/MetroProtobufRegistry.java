/*
 * Maps Java classes to their protobuf serializers and back, and holds the generic JSON codecs of
 * user types. register keeps three maps in step: Java class to serializer, full protobuf message
 * name to serializer, and class name to class. Senders look up by exact class, receivers by Any
 * type URL or by class name. The single instance is built on first get() and fills the maps with
 * the built-in serializers in its constructor. Lookups in the three maps throw
 * SerializableNotFoundException when nothing is found, while the JSON codec lookups return null.
 */
package com.garvozo.metro.api;

import com.google.gson.JsonElement;
import com.garvozo.metro.api.codecs.FileStreamAwareObject;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.impl.broadcast.BroadcastEvent;
import com.garvozo.metro.impl.protoserializers.ActivityLevelSerializer;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;
import com.garvozo.metro.impl.protoserializers.BroadcastEventPayloadSerializer;
import com.garvozo.metro.impl.protoserializers.FileStreamAwareSerializer;
import com.garvozo.metro.impl.protoserializers.GatewayNetworkTrustDiffSerializer;
import com.garvozo.metro.impl.protoserializers.ServerMessageHeaderSerializer;
import com.garvozo.metro.impl.protoserializers.ServerMessageSerializer;
import com.garvozo.metro.impl.protoserializers.ServiceInvocationSerializer;
import com.garvozo.metro.impl.protoserializers.ServiceResponseSerializer;
import com.garvozo.metro.impl.protoserializers.ServiceStateSerializer;
import com.garvozo.metro.impl.protoserializers.SqlTimestampSerializer;
import com.garvozo.metro.impl.protoserializers.generic.BigIntegerSerializer;
import com.garvozo.metro.impl.protoserializers.generic.BooleanSerializer;
import com.garvozo.metro.impl.protoserializers.generic.ByteSerializer;
import com.garvozo.metro.impl.protoserializers.generic.ColorSerializer;
import com.garvozo.metro.impl.protoserializers.generic.DateSerializer;
import com.garvozo.metro.impl.protoserializers.generic.DoubleSerializer;
import com.garvozo.metro.impl.protoserializers.generic.ExceptionSerializer;
import com.garvozo.metro.impl.protoserializers.generic.FloatSerializer;
import com.garvozo.metro.impl.protoserializers.generic.FontSerializer;
import com.garvozo.metro.impl.protoserializers.generic.IntegerSerializer;
import com.garvozo.metro.impl.protoserializers.generic.JsonSerializer;
import com.garvozo.metro.impl.protoserializers.generic.LongSerializer;
import com.garvozo.metro.impl.protoserializers.generic.MapSerializer;
import com.garvozo.metro.impl.protoserializers.generic.PointSerializer;
import com.garvozo.metro.impl.protoserializers.generic.ShortSerializer;
import com.garvozo.metro.impl.protoserializers.generic.SqlDateSerializer;
import com.garvozo.metro.impl.protoserializers.generic.SqlTimeSerializer;
import com.garvozo.metro.impl.protoserializers.generic.StringSerializer;
import com.garvozo.metro.impl.protoserializers.generic.UserDefinedJsonSerializer;
import com.garvozo.metro.impl.protoserializers.generic.UuidSerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.BooleanObjectArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.BooleanPrimitiveArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.ByteObjectArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.BytePrimitiveArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.DateObjectArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.DoubleObjectArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.DoublePrimitiveArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.FloatObjectArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.FloatPrimitiveArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.IntegerObjectArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.IntegerPrimitiveArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.LongObjectArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.LongPrimitiveArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.ObjectArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.ShortObjectArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.ShortPrimitiveArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.array.StringArraySerializer;
import com.garvozo.metro.impl.protoserializers.generic.collection.CollectionSerializer;
import com.garvozo.metro.impl.protoserializers.generic.collection.ListSerializer;
import com.garvozo.metro.impl.protoserializers.generic.collection.SetSerializer;
import com.garvozo.metro.impl.services.ServiceInvocation;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.garvozo.metro.impl.transport.ServerMessage;
import com.garvozo.metro.pki.GatewayNetworkCRL;
import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the ProtobufSerializable for a Java class, or for the type URL of a packed Any, and the
 * generic JSON codecs of user types. The project's own serializers are registered when the
 * registry is first used.
 */
public class MetroProtobufRegistry {

    /**
     * Turns an object into JSON; null when it cannot.
     */
    public interface GenericJsonEncoder {
        JsonElement toJson(Object obj);
    }

    /**
     * The counterpart of GenericJsonEncoder, registered under the same id.
     */
    public interface GenericJsonDecoder {
        Object fromJson(JsonElement json);
    }

    /**
     * The JVM initializes this holder class, and so builds the registry, only on the first get();
     * class initialization makes that single construction thread-safe.
     */
    private static class Holder {
        private static final MetroProtobufRegistry INSTANCE = new MetroProtobufRegistry();
    }

    /**
     * Keys are exact classes and no superclass or interface is searched, so an ArrayList is not
     * found under List.class.
     */
    private final Map<Class<?>, ProtobufSerializable<?, ?>> byJavaClass = new ConcurrentHashMap<>();
    /**
     * Keyed by the full descriptor name of each serializer's message. When two serializers use the
     * same message type, the later registration wins here, while both stay in byJavaClass.
     */
    private final Map<String, ProtobufSerializable<?, ?>> byTypeName = new ConcurrentHashMap<>();
    /**
     * Keyed by Class.getName(), e.g. "[I" for int[], so array classes can be found by the names
     * sent over the wire.
     */
    private final Map<String, Class<?>> classesByName = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null keys and values, so registering a null id, encoder or decoder
     * throws NullPointerException.
     */
    private final Map<String, GenericJsonEncoder> encoders = new ConcurrentHashMap<>();
    private final Map<String, GenericJsonDecoder> decoders = new ConcurrentHashMap<>();

    /**
     * The order of registration matters only where two serializers share a protobuf message type,
     * because byTypeName keeps the last one.
     */
    private MetroProtobufRegistry() {
        // Because lookups are exact, this entry matches only the key Object.class itself, not
        // every object.
        register(Object.class, new AnyObjectSerializer());
        register(ServerId.ActivityLevel.class, new ActivityLevelSerializer());
        register(BroadcastEvent.class, new BroadcastEventPayloadSerializer());
        register(FileStreamAwareObject.class, new FileStreamAwareSerializer());
        register(GatewayNetworkTrustListManager.Diff.class, new GatewayNetworkTrustDiffSerializer());
        register(GatewayNetworkCertificate.Digest.class, new GatewayNetworkCertificate.DigestSerializer());
        register(GatewayNetworkCRL.Digest.class, new GatewayNetworkCRL.DigestSerializer());
        register(ServerMessage.class, new ServerMessageSerializer());
        register(ServerMessage.ServerMessageHeader.class, new ServerMessageHeaderSerializer());
        register(ServiceInvocation.class, new ServiceInvocationSerializer());
        register(ServiceResponse.class, new ServiceResponseSerializer());
        register(ServiceState.class, new ServiceStateSerializer());
        register(Timestamp.class, new SqlTimestampSerializer());

        register(BigInteger.class, new BigIntegerSerializer());
        register(Boolean.class, new BooleanSerializer());
        register(Byte.class, new ByteSerializer());
        register(Color.class, new ColorSerializer());
        register(Date.class, new DateSerializer());
        register(Double.class, new DoubleSerializer());
        register(Float.class, new FloatSerializer());
        register(Font.class, new FontSerializer());
        register(Integer.class, new IntegerSerializer());
        register(Long.class, new LongSerializer());
        register(Point.class, new PointSerializer());
        register(Short.class, new ShortSerializer());
        register(java.sql.Date.class, new SqlDateSerializer());
        register(Time.class, new SqlTimeSerializer());
        register(String.class, new StringSerializer());
        register(UUID.class, new UuidSerializer());
        // getByJavaClass(IOException.class) finds nothing; a caller must look up Throwable.class
        // to reach this serializer.
        register(Throwable.class, new ExceptionSerializer());
        // As with Throwable, a HashMap or TreeMap is found only when a caller looks up Map.class.
        register(Map.class, new MapSerializer());
        JsonSerializer jsonSerializer = new JsonSerializer();
        // The same JsonSerializer instance is passed into the user-defined JSON serializer below.
        register(JsonElement.class, jsonSerializer);
        // looked up by the serializer class itself when a user type is sent as JSON
        register(UserDefinedJsonSerializer.class, new UserDefinedJsonSerializer(jsonSerializer));

        // Boxed and primitive arrays are different classes, e.g. Integer[] and int[], so each
        // needs its own entry.
        register(Boolean[].class, new BooleanObjectArraySerializer());
        register(boolean[].class, new BooleanPrimitiveArraySerializer());
        register(Byte[].class, new ByteObjectArraySerializer());
        register(byte[].class, new BytePrimitiveArraySerializer());
        register(Date[].class, new DateObjectArraySerializer());
        register(Double[].class, new DoubleObjectArraySerializer());
        register(double[].class, new DoublePrimitiveArraySerializer());
        register(Float[].class, new FloatObjectArraySerializer());
        register(float[].class, new FloatPrimitiveArraySerializer());
        register(Integer[].class, new IntegerObjectArraySerializer());
        register(int[].class, new IntegerPrimitiveArraySerializer());
        register(Long[].class, new LongObjectArraySerializer());
        register(long[].class, new LongPrimitiveArraySerializer());
        // Matches only an array whose class is exactly Object[]; a String[] uses its own entry.
        register(Object[].class, new ObjectArraySerializer());
        register(Short[].class, new ShortObjectArraySerializer());
        register(short[].class, new ShortPrimitiveArraySerializer());
        register(String[].class, new StringArraySerializer());

        // Collection, List and Set are separate keys, because lookups never fall back from one to
        // another.
        register(Collection.class, new CollectionSerializer());
        register(List.class, new ListSerializer());
        register(Set.class, new SetSerializer());
    }

    public static MetroProtobufRegistry get() {
        return Holder.INSTANCE;
    }

    /**
     * Registers the serializer for javaClass (exactly that class) and for the type of its protobuf
     * message, replacing any earlier one.
     */
    public void register(Class<?> javaClass, ProtobufSerializable<?, ?> serializer) {
        // A second registration for the same class replaces the first in all three maps.
        byJavaClass.put(javaClass, serializer);
        // The key comes from the serializer's default message instance, e.g. message "Point" in
        // package "pkg" is keyed "pkg.Point".
        byTypeName.put(serializer.getProtoMsgInstance().getDescriptorForType().getFullName(), serializer);
        classesByName.put(javaClass.getName(), javaClass);
    }

    /**
     * Registers the JSON encoder and decoder of a user type under its class name.
     */
    public void registerGenericJsonCodec(String id, GenericJsonEncoder encoder, GenericJsonDecoder decoder) {
        // The encoder and decoder are stored under one id; registering the id again replaces both.
        encoders.put(id, encoder);
        decoders.put(id, decoder);
    }

    /**
     * The serializer for the message type named by an Any type URL ("type.googleapis.com/" and the
     * full message name).
     */
    public ProtobufSerializable<?, ?> getByTypeUrl(String anyTypeUrl) throws SerializableNotFoundException {
        // Keeps what follows the last '/', e.g. "type.googleapis.com/pkg.Point" gives "pkg.Point".
        // With no '/' the index is -1, plus 1 gives 0, and the whole string is used.
        String typeName = anyTypeUrl.substring(anyTypeUrl.lastIndexOf('/') + 1);
        ProtobufSerializable<?, ?> ret = byTypeName.get(typeName);
        if (ret == null) {
            throw new SerializableNotFoundException(String.format("No ProtobufSerializable registered for type URL '%s'", anyTypeUrl));
        }
        return ret;
    }

    /**
     * The serializer registered for exactly this class; super-types are not searched.
     */
    @SuppressWarnings("unchecked")
    public <T, M extends com.google.protobuf.Message> ProtobufSerializable<T, M> getByJavaClass(Class<?> clazz)
            throws SerializableNotFoundException {
        // Exact lookup: the runtime class of a value must itself be registered.
        ProtobufSerializable<?, ?> ret = byJavaClass.get(clazz);
        if (ret == null) {
            throw new SerializableNotFoundException(String.format("No ProtobufSerializable registered for class '%s'", clazz.getName()));
        }
        // The cast is unchecked: a caller's T and M are not verified here, and a mismatch shows up
        // as a ClassCastException only where the serializer is used.
        return (ProtobufSerializable<T, M>) ret;
    }

    /**
     * A registered class by its name (Class.getName(), e.g. "[Ljava.lang.String;"). Other classes
     * are unknown, so that a user type sent as JSON is rebuilt by its generic decoder.
     */
    public Class<?> getJavaClassFor(String className) throws SerializableNotFoundException {
        // Only classes passed to register are found; no class is loaded by name.
        Class<?> ret = classesByName.get(className);
        if (ret == null) {
            throw new SerializableNotFoundException(String.format("Class '%s' is not registered", className));
        }
        return ret;
    }

    /**
     * Null when no encoder is registered under the id.
     */
    public GenericJsonEncoder getGenericEncoder(String id) {
        return encoders.get(id);
    }

    /**
     * Null when no decoder is registered under the id.
     */
    public GenericJsonDecoder getGenericDecoder(String id) {
        return decoders.get(id);
    }
}
