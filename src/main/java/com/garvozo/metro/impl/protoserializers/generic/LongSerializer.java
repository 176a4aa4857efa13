/*
 * Carries a Long through a protobuf message with an optional value field. Null becomes an empty
 * message and reads back as null, and any set value, including 0 and Long.MIN_VALUE, is returned
 * as written.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.LongPB;

import org.jspecify.annotations.Nullable;

public class LongSerializer implements ProtobufSerializable<Long, LongPB> {
    @Override
    public LongPB getProtoMsgInstance() {
        return LongPB.getDefaultInstance();
    }

    @Override
    public LongPB toProtobufMessage(Long theObject) throws ProtobufSerializationException {
        if (theObject != null) {
            return LongPB.newBuilder().setValue(theObject).build();
        } else {
            return LongPB.newBuilder().build();
        }
    }

    @Override
    public @Nullable Long fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        LongPB pb = (LongPB) theMessage;
        // Without this check an unset field would read as 0L and be mistaken for a written zero.
        if (pb.hasValue()) {
            return pb.getValue();
        }
        return null;
    }
}
