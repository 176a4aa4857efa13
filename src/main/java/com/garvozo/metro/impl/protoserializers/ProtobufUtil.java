package com.garvozo.metro.impl.protoserializers;

import com.codahale.metrics.Counter;
import com.google.protobuf.Any;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;
import com.google.protobuf.TypeRegistry;
import com.google.protobuf.util.JsonFormat;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto;
import com.garvozo.ignition.common.protocolbuffers.AnyOptionalProto;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.protocolbuffers.BroadcastEventPayloadProto;
import com.garvozo.metro.protocolbuffers.CollectionProto;
import com.garvozo.metro.protocolbuffers.FileStreamAwareProto;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;
import com.garvozo.metro.protocolbuffers.ServerIdProto;
import com.garvozo.metro.protocolbuffers.ServiceResponseProto;
import com.garvozo.metro.protocolbuffers.ServiceStateProto;
import com.garvozo.metro.protocolbuffers.TrustManagerDiffProto;
import com.garvozo.metro.protocolbuffers.UserDefinedJsonProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;

/**
 * Static helpers shared by the protobuf serializers: serializer lookup by Java class, JSON rendering of messages for
 * logs, and the accounting of messages that fell back to Java serialization.
 */
public final class ProtobufUtil {

    private static final Logger NON_PROTOBUF_LOGGER = MetroLoggers.getLogger("serializers.NonProtobuf");

    /**
     * One process-wide counter; WebSocketFactory registers it as "gateway-network.nonProtobufSerializedMsgs".
     */
    private static final Counter NON_PROTOBUF_MSG_COUNTER = new Counter();

    /**
     * The message types that travel inside an Any, with every file they import.
     */
    private static final JsonFormat.Printer JSON_PRINTER;

    static {
        // The JSON printer needs the descriptor of every type that can be packed in an Any, or
        // printing a message holding one fails.
        TypeRegistry.Builder types = TypeRegistry.newBuilder();
        for (FileDescriptor file : List.of(GenericObjectProto.getDescriptor(), CollectionProto.getDescriptor(),
                BroadcastEventPayloadProto.getDescriptor(), ServiceStateProto.getDescriptor(),
                ServerIdProto.getDescriptor(), TrustManagerDiffProto.getDescriptor(),
                UserDefinedJsonProto.getDescriptor(), FileStreamAwareProto.getDescriptor(),
                ServiceResponseProto.getDescriptor(), AnyObjectProto.getDescriptor(),
                AnyOptionalProto.getDescriptor())) {
            // Each file contributes its top-level message types.
            types.add(file.getMessageTypes());
        }
        // Compact output keeps each rendering on one log line.
        JSON_PRINTER = JsonFormat.printer().usingTypeRegistry(types.build()).omittingInsignificantWhitespace();
    }

    private ProtobufUtil() {
    }

    /**
     * Renders a message as JSON for log and exception text. Never throws: a message holding an Any of an unknown
     * type is rendered in the protobuf text format instead.
     */
    public static String protobufMsgToJson(MessageOrBuilder msg) {
        try {
            return JSON_PRINTER.print(msg);
        } catch (InvalidProtocolBufferException e) {
            // shortDebugString also gives a single line and needs no type registry, so it works
            // for any Any.
            return TextFormat.shortDebugString(msg);
        }
    }

    /**
     * Finds the serializer for a class: the registered one for the class itself (a primitive by its wrapper), else the
     * most specific registered superclass or interface. Object is only matched exactly, since the Object serializer
     * looks up the serializer of the object's own class. When nothing fits the class, the object's runtime class is
     * tried the same way.
     */
    public static <T, M extends Message> ProtobufSerializable<T, M> getSerializer(Optional<Logger> logger, Object obj,
                                                                                  Class<?> clazz)
            throws SerializableNotFoundException {
        ProtobufSerializable<T, M> serializer = find(clazz);
        // The runtime class is tried only when the given class finds nothing; a null object stops
        // the search here. For example, a value declared through an unregistered interface may
        // still have a registered concrete class.
        if (serializer == null && obj != null) {
            serializer = find(obj.getClass());
        }
        if (serializer == null) {
            // Traced before throwing, so the failed lookup shows up in the caller's log.
            logger.ifPresent(l -> l.trace("No ProtobufSerializable found for class '{}'", clazz.getName()));
            throw new SerializableNotFoundException(String.format("No ProtobufSerializable found for class '%s'",
                    clazz.getName()));
        }
        if (logger.isPresent() && logger.get().isTraceEnabled()) {
            logger.get().trace("Found ProtobufSerializable '{}' for class '{}'", serializer.getClass().getName(),
                    clazz.getName());
        }
        return serializer;
    }

    private static <T, M extends Message> ProtobufSerializable<T, M> find(Class<?> clazz) {
        // So int.class is looked up as Integer.class.
        Class<?> lookup = clazz.isPrimitive() ? ClassUtils.primitiveToWrapper(clazz) : clazz;
        List<Class<?>> candidates = new ArrayList<>();
        candidates.add(lookup);
        // Superclasses are listed nearest first, and Object is dropped so it matches only when it
        // is the class asked for.
        ClassUtils.getAllSuperclasses(lookup).stream().filter(c -> c != Object.class).forEach(candidates::add);
        // Interfaces come after every superclass. Once a superclass matches, no interface is
        // assignable to it, so a registered superclass always wins over an interface.
        candidates.addAll(ClassUtils.getAllInterfaces(lookup));

        ProtobufSerializable<T, M> found = null;
        Class<?> foundClass = null;
        for (Class<?> candidate : candidates) {
            // once one fits, only a more specific type (a sub-interface met later) can replace it
            if (foundClass != null && !foundClass.isAssignableFrom(candidate)) {
                continue;
            }
            try {
                // The registry reports a missing type by throwing, which the catch below turns
                // into "try the next one".
                found = MetroProtobufRegistry.get().getByJavaClass(candidate);
                foundClass = candidate;
            } catch (SerializableNotFoundException e) {
                // not registered, try the next candidate
            }
        }
        // Null when neither the class nor any supertype is registered.
        return found;
    }

    /**
     * Packs every item with the one serializer found for itemClass; the receiver unpacks all items with the type of
     * the first.
     */
    public static List<Any> packAnyToList(Class<?> itemClass, Collection<?> items)
            throws ProtobufSerializationException {
        try {
            // Looked up once from itemClass, not per item, so every item must fit that serializer;
            // an item that does not raises ClassCastException, which is wrapped below.
            ProtobufSerializable<Object, Message> serializer = getSerializer(Optional.empty(), null, itemClass);
            // An empty collection gives an empty list, but a serializer for itemClass is still
            // required.
            List<Any> ret = new ArrayList<>(items.size());
            for (Object item : items) {
                ret.add(Any.pack(serializer.toProtobufMessage(item)));
            }
            return ret;
        } catch (SerializableNotFoundException | ClassCastException e) {
            throw new ProtobufSerializationException(
                    String.format("Could not serialize collection items of class '%s'", itemClass.getName()), e);
        }
    }

    /**
     * Lets callers skip building log text that would be discarded.
     */
    public static boolean nonProtobufLoggerAtDebug() {
        return NON_PROTOBUF_LOGGER.isDebugEnabled();
    }

    public static void logNonProtobufMessage(String source, String msg) {
        if (NON_PROTOBUF_LOGGER.isDebugEnabled()) {
            NON_PROTOBUF_LOGGER.debug("{}: {}", source, msg);
        }
    }

    public static void incrementNonProtobufCounter() {
        // Shared by all serializers; it counts each fallback encode and each fallback decode.
        NON_PROTOBUF_MSG_COUNTER.inc();
    }

    /**
     * Always the same instance, so a metric registered once sees every increment.
     */
    public static Counter getNonProtobufMsgCounter() {
        return NON_PROTOBUF_MSG_COUNTER;
    }
}
