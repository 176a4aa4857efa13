/*
 * Stores a java.sql.Time as its epoch-millisecond value in a SqlTimePB and rebuilds the Time from
 * that number.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.SqlTimePB;

import java.sql.Time;

public class SqlTimeSerializer implements ProtobufSerializable<Time, GenericObjectProto.SqlTimePB> {

  @Override
  public SqlTimePB getProtoMsgInstance() {
    return GenericObjectProto.SqlTimePB.getDefaultInstance();
  }

  /**
   * The full millisecond value is written, including the date part held by the Time, and a null
   * time fails with NullPointerException.
   */
  @Override
  public SqlTimePB toProtobufMessage(Time theTime) throws ProtobufSerializationException {
    // Time is a subclass of Date, so likely this works fine as-is.
    return SqlTimePB.newBuilder()
      .setValue(theTime.getTime())
      .build();
  }

  @Override
  public Time fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
    SqlTimePB pb = (SqlTimePB) theMessage;
    // The Time(long) constructor restores the exact instant written, so equal input gives an equal
    // Time back.
    return new Time(pb.getValue());
  }

}
