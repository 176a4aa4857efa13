/*
 * Converts BigInteger values to and from a protobuf message that carries the number as decimal
 * text, so numbers of any size cross without a fixed-width field. A null input becomes a message
 * with no value set, and such a message reads back as null, which keeps null apart from zero.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.BigIntegerPB;

import java.math.BigInteger;

import org.jspecify.annotations.Nullable;

public class BigIntegerSerializer implements ProtobufSerializable<BigInteger, BigIntegerPB> {
    @Override
    public BigIntegerPB getProtoMsgInstance() {
        return BigIntegerPB.getDefaultInstance();
    }

    @Override
    public BigIntegerPB toProtobufMessage(BigInteger theObject) throws ProtobufSerializationException {
        if (theObject != null) {
            // For example, 12345678901234567890, which is beyond the long range, travels as the
            // string "12345678901234567890" and is parsed back by new BigInteger.
            return BigIntegerPB.newBuilder().setValue(theObject.toString()).build();
        } else {
            return BigIntegerPB.newBuilder().build();
        }
    }

    @Override
    public @Nullable BigInteger fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BigIntegerPB pb = (BigIntegerPB) theMessage;
        if (pb.hasValue()) {
            return new BigInteger(pb.getValue());
        }
        return null;
    }
}
