/*
 * Stores a java.sql.Date as its epoch-millisecond value in a SqlDatePB and rebuilds the Date from
 * that number.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.SqlDatePB;

import java.sql.Date;

public class SqlDateSerializer implements ProtobufSerializable<Date, GenericObjectProto.SqlDatePB> {

  @Override
  public SqlDatePB getProtoMsgInstance() {
    return GenericObjectProto.SqlDatePB.getDefaultInstance();
  }

  @Override
  public SqlDatePB toProtobufMessage(Date theDate) throws ProtobufSerializationException {
    // getTime returns the full millisecond instant, so any time-of-day part is written as-is. A
    // null date fails with NullPointerException.
    return SqlDatePB.newBuilder()
      .setValue(theDate.getTime())
      .build();
  }

  @Override
  public Date fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
    // The cast throws ClassCastException for other message types, and a message with no value
    // yields the epoch instant 0.
    SqlDatePB pb = (SqlDatePB) theMessage;
    // Should this check that we have only day-month-year, no time component?
    return new Date(pb.getValue());
  }

}
