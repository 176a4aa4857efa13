/*
 * Maps a Boolean to a protobuf message with an optional value field and back. Null goes out as a
 * message with the field unset and comes back as null, so true, false and null all survive the
 * trip.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.BooleanPB;

import org.jspecify.annotations.Nullable;

public class BooleanSerializer implements ProtobufSerializable<Boolean, BooleanPB> {
    @Override
    public BooleanPB getProtoMsgInstance() {
        return BooleanPB.getDefaultInstance();
    }

    @Override
    public BooleanPB toProtobufMessage(Boolean theObject) throws ProtobufSerializationException {
        if (theObject != null) {
            return BooleanPB.newBuilder().setValue(theObject).build();
        } else {
            return BooleanPB.newBuilder().build();
        }
    }

    @Override
    public @Nullable Boolean fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BooleanPB pb = (BooleanPB) theMessage;
        // hasValue separates an explicit false from an absent value, because reading getValue
        // alone would turn null into false.
        if (pb.hasValue()) {
            return pb.getValue();
        }
        return null;
    }
}
