/*
 * Carries a Byte in a protobuf message as an integer value and narrows it back to a byte on read.
 * Null maps to a message with the value unset and reads back as null.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.BytePB;

public class ByteSerializer implements ProtobufSerializable<Byte, BytePB> {
    @Override
    public BytePB getProtoMsgInstance() {
        return BytePB.getDefaultInstance();
    }

    @Override
    public BytePB toProtobufMessage(Byte theObject) throws ProtobufSerializationException {
        if (theObject != null) {
            return BytePB.newBuilder().setValue(theObject.byteValue()).build();
        } else {
            return BytePB.newBuilder().build();
        }
    }

    @Override
    public Byte fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BytePB pb = (BytePB) theMessage;
        if (pb.hasValue()) {
            // The cast keeps only the low 8 bits, so a stored -5 returns as -5, while a wire value
            // such as 300 from another writer would return as 44.
            return (byte) pb.getValue();
        }
        return null;
    }
}
