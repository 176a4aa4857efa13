/*
 * Sends a Date as its millisecond offset from the epoch and rebuilds it from that number, so only
 * the instant is carried. Null becomes an unset field and reads back as null.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.DatePB;

import java.util.Date;

public class DateSerializer implements ProtobufSerializable<Date, DatePB> {
    @Override
    public DatePB getProtoMsgInstance() {
        return DatePB.getDefaultInstance();
    }

    @Override
    public DatePB toProtobufMessage(Date theObject) throws ProtobufSerializationException {
        if (theObject != null) {
            return DatePB.newBuilder().setValue(theObject.getTime()).build();
        } else {
            return DatePB.newBuilder().build();
        }
    }

    @Override
    public Date fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        DatePB pb = (DatePB) theMessage;
        // Checking presence keeps null apart from the epoch itself, whose millisecond value is 0.
        if (pb.hasValue()) {
            return new Date(pb.getValue());
        }
        return null;
    }
}
