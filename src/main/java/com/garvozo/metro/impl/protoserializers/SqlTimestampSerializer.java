/*
 * Sends a java.sql.Timestamp as its epoch milliseconds in SqlTimestampPB and rebuilds a Timestamp
 * from them.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.SqlTimestampPB;

import java.sql.Timestamp;

public class SqlTimestampSerializer implements ProtobufSerializable<Timestamp, SqlTimestampPB> {
    @Override
    public SqlTimestampPB getProtoMsgInstance() {
        return SqlTimestampPB.getDefaultInstance();
    }

    @Override
    public SqlTimestampPB toProtobufMessage(Timestamp timestamp)
            throws ProtobufSerializationException {
        // getTime includes the whole milliseconds of the nanos field, but nothing finer is sent.
        return SqlTimestampPB.newBuilder().setValue(timestamp.getTime()).build();
    }

    @Override
    public Timestamp fromProtobufMessage(Message theMessage)
            throws ProtobufDeserializationException {
        SqlTimestampPB pb = (SqlTimestampPB) theMessage;
        // The rebuilt Timestamp has millisecond precision: a value with nanos 123456789 comes back
        // with nanos 123000000.
        return new Timestamp(pb.getValue());
    }
}
