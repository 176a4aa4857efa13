/*
 * Moves a Float through a protobuf message with an optional value field and back. Null produces a
 * message with the field unset, which reads back as null, and set values, NaN included, come back
 * as the same float.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.FloatPB;

import org.jspecify.annotations.Nullable;

public class FloatSerializer implements ProtobufSerializable<Float, FloatPB> {
    @Override
    public FloatPB getProtoMsgInstance() {
        return FloatPB.getDefaultInstance();
    }

    @Override
    public FloatPB toProtobufMessage(Float theObject) throws ProtobufSerializationException {
        if (theObject != null) {
            return FloatPB.newBuilder().setValue(theObject).build();
        } else {
            return FloatPB.newBuilder().build();
        }
    }

    @Override
    public @Nullable Float fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        FloatPB pb = (FloatPB) theMessage;
        // hasValue keeps null apart from 0.0f, which getValue would report for an unset field.
        if (pb.hasValue()) {
            return pb.getValue();
        }
        return null;
    }
}
