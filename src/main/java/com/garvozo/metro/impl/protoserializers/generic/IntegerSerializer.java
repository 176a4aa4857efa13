/*
 * Wraps an Integer in a protobuf message whose value field is optional, and unwraps it again. Null
 * writes a message with nothing set and reads back as null, while 0 is written explicitly, so the
 * two never merge.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.IntegerPB;

import org.jspecify.annotations.Nullable;

public class IntegerSerializer implements ProtobufSerializable<Integer, IntegerPB> {
    @Override
    public IntegerPB getProtoMsgInstance() {
        return IntegerPB.getDefaultInstance();
    }

    @Override
    public IntegerPB toProtobufMessage(Integer theObject) throws ProtobufSerializationException {
        if (theObject != null) {
            return IntegerPB.newBuilder().setValue(theObject).build();
        } else {
            return IntegerPB.newBuilder().build();
        }
    }

    @Override
    public @Nullable Integer fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        IntegerPB pb = (IntegerPB) theMessage;
        // Presence is checked first because getValue on an unset field returns 0, which would
        // erase the difference from null.
        if (pb.hasValue()) {
            return pb.getValue();
        }
        return null;
    }
}
