/*
 * Maps a Double to a protobuf message with an optional value field and back. Null is sent as an
 * unset field and returned as null, so presence rather than the value separates null from 0.0.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.DoublePB;

public class DoubleSerializer implements ProtobufSerializable<Double, DoublePB> {
    @Override
    public DoublePB getProtoMsgInstance() {
        return DoublePB.getDefaultInstance();
    }

    @Override
    public DoublePB toProtobufMessage(Double theObject) throws ProtobufSerializationException {
        if (theObject != null) {
            // The Double is unboxed here and is non-null on this branch; NaN and infinities pass
            // through as ordinary double values.
            return DoublePB.newBuilder().setValue(theObject).build();
        } else {
            return DoublePB.newBuilder().build();
        }
    }

    @Override
    public Double fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        DoublePB pb = (DoublePB) theMessage;
        if (pb.hasValue()) {
            return pb.getValue();
        }
        return null;
    }
}
