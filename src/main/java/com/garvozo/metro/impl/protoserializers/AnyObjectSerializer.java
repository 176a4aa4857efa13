/*
 * Wraps any Java value in AnyObjectPB. It finds a serializer for the value's runtime class, packs
 * that serializer's message into an Any, and on decoding picks the serializer back from the Any's
 * type URL. Null encodes as a message with no value and decodes back to null. Before the
 * serializer lookup, Jython objects that proxy a Java class are converted to the Java object. A
 * reference array whose non-null elements all have one supported class is first copied into an
 * array typed with that class.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;

import java.util.Date;
import java.util.Optional;

import org.python.core.PyObjectDerived;
import org.python.core.PyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializer that wraps the object's own protobuf serialization inside of an Any.
 */
public class AnyObjectSerializer implements ProtobufSerializable<Object, AnyObjectPB> {
    /**
     * This logger is passed to ProtobufUtil.getSerializer on every encode.
     */
    private final Logger logger = LoggerFactory.getLogger("gateway.serializers." + getClass().getSimpleName());

    public AnyObjectSerializer() {
    }


    @Override
    public AnyObjectPB getProtoMsgInstance() {
        return AnyObjectPB.getDefaultInstance();
    }

    @Override
    public AnyObjectPB toProtobufMessage(Object theObject) throws ProtobufSerializationException {
        // An unset value field is the null marker; fromProtobufMessage checks hasValue to return
        // null.
        if (theObject == null) {
            // we are empty in that case.
            return AnyObjectPB.newBuilder().build();
        }

        Class<?> clazz = theObject.getClass();
        ProtobufSerializable objSerializer = null;

        if (theObject instanceof PyObjectDerived pod) {
            PyType pyType = pod.getType();
            Class<?> podclazz = pyType.getProxyType();
            // A null proxy type leaves the Python object as it is, and the serializer is then
            // searched for its own class.
            if (podclazz != null) {
                // this is a python instance of a java class; serialize the underlying java object.
                theObject = pod.__tojava__(podclazz);
                clazz = podclazz;
            }
        }

        // Narrow a homogeneous Object[] to a typed array of its element class.
        Object normalized = normalizeObjectArray(theObject);
        // normalizeObjectArray returns the same reference when it does not narrow, so identity
        // tells whether the value and its class must change.
        if (normalized != theObject) {
            theObject = normalized;
            clazz = normalized.getClass();
        }

        try {
            objSerializer = ProtobufUtil.getSerializer(Optional.of(logger), theObject, clazz);
        } catch (SerializableNotFoundException e) {
            throw new ProtobufSerializationException(String.format("Class '%s' and object '%s' cannot be Protobuf serialized", clazz.getName(),
                    theObject), e);
        }

        Message msg = objSerializer.toProtobufMessage(theObject);
        // Any.pack records the message's type URL, and fromProtobufMessage depends on it to find
        // the matching serializer.
        Any packed = Any.pack(msg);
        return AnyObjectPB.newBuilder().setValue(packed).build();
    }

    @Override
    public Object fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        AnyObjectPB pb = (AnyObjectPB) theMessage;

        Object value = null;
        if (pb.hasValue()) {
            try {
                Any anyBody = pb.getValue();
                ProtobufSerializable<?, ?> valueSerializer = MetroProtobufRegistry.get().getByTypeUrl(anyBody.getTypeUrl());
                // Unpacking targets the class of the serializer's default message, so the
                // registry's type URL mapping and the packed message type must agree.
                Message unpacked =anyBody.unpack(valueSerializer.getProtoMsgInstance().getClass());
                value = valueSerializer.fromProtobufMessage(unpacked);
            } catch (SerializableNotFoundException | InvalidProtocolBufferException e) {
                String errMsg = String.format("Exception thrown when deserializing object. PB object='%s'",
                        ProtobufUtil.protobufMsgToJson(pb));
                throw new ProtobufDeserializationException(errMsg, e);
            }
        }
        return value;
    }

    /**
     * If the value is an Object[] whose non-null elements all share one supported class,
     * narrow it to a typed array of that class.
     * Otherwise return the input unchanged.
     */
    private static Object normalizeObjectArray(Object value) {
        // Every reference array matches instanceof Object[], so a String[] is also copied into a
        // new String[].
        if (!(value instanceof Object[] raw)) return value;

        Class<?> component = null;
        // Nulls are skipped, and the first non-null element sets the component class; any element
        // of another exact class returns the input. For example, {1, null, 2} becomes Integer[],
        // while {1, 2L} stays Object[] because Integer and Long differ.
        for (Object o : raw) {
            if (o == null) continue;
            if (component == null) {
                component = o.getClass();
            } else if (!component.equals(o.getClass())) {
                return value;
            }
        }

        // An empty array or one holding only nulls has no component class and is returned
        // unchanged.
        if (component == null) return value;

        boolean supported =
                component == Boolean.class
                        || component == Byte.class
                        || component == Short.class
                        || component == Integer.class
                        || component == Long.class
                        || component == Float.class
                        || component == Double.class
                        || component == String.class
                        || component == Date.class;
        if (!supported) return value;

        // The typed copy has the same length, with each element passed through
        // TypeUtilities.coerceNullSafe to the component class.
        Object typed = java.lang.reflect.Array.newInstance(component, raw.length);
        for (int i = 0; i < raw.length; i++) {
            java.lang.reflect.Array.set(typed, i, TypeUtilities.coerceNullSafe(raw[i], component));
        }
        return typed;
    }
}
