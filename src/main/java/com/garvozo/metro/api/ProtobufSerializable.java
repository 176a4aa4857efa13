package com.garvozo.metro.api;

import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;

/**
 * Converts objects of type T to and from the protobuf message M. MetroProtobufRegistry finds a
 * serializer by the Java class it handles, or by the type URL of M.
 */
public interface ProtobufSerializable<T, M extends com.google.protobuf.Message> {

    /**
     * The default instance of M.
     */
    M getProtoMsgInstance();

    /**
     * Takes T, so the caller must pass the exact type the serializer was registered for.
     */
    M toProtobufMessage(T obj) throws ProtobufSerializationException;

    /**
     * Takes any message, as one comes out of an Any. The implementation must turn it into M
     * itself.
     */
    T fromProtobufMessage(com.google.protobuf.Message msg) throws ProtobufDeserializationException;
}
