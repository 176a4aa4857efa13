/*
 * Converts a byte[] to and from a BytePrimitiveListPB that stores the whole array as a single
 * ByteString field rather than a repeated list. Presence is tracked: a null array leaves the field
 * unset and reads back as null, while a zero-length array sets the field and reads back as a
 * zero-length array.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import org.jspecify.annotations.Nullable;

public class BytePrimitiveArraySerializer implements ProtobufSerializable<byte[],
    GenericObjectProto.BytePrimitiveListPB> {

    public BytePrimitiveArraySerializer() {
    }

    @Override
    public GenericObjectProto.BytePrimitiveListPB getProtoMsgInstance() {
        return GenericObjectProto.BytePrimitiveListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.BytePrimitiveListPB toProtobufMessage(byte[] theObject) throws ProtobufSerializationException {
        if (theObject != null) {
            // copyFrom copies the bytes, so later changes to the caller's array do not alter the
            // message.
            return GenericObjectProto.BytePrimitiveListPB.newBuilder().setValue(ByteString.copyFrom(theObject)).build();
        } else {
            return GenericObjectProto.BytePrimitiveListPB.newBuilder().build();
        }

    }

    @Override
    public byte @Nullable [] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        GenericObjectProto.BytePrimitiveListPB pb = (GenericObjectProto.BytePrimitiveListPB) theMessage;
        if (pb.hasValue()) {
            return pb.getValue().toByteArray();
        } else {
            return null;
        }
    }
}
