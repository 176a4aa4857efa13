/*
 * Converts a Short to and from a ShortPB, using the message's field presence to carry null both
 * ways.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.ShortPB;

import org.jspecify.annotations.Nullable;

public class ShortSerializer implements ProtobufSerializable<Short, GenericObjectProto.ShortPB> {

  @Override
  public ShortPB getProtoMsgInstance() {
    return GenericObjectProto.ShortPB.getDefaultInstance();
  }

  @Override
  public ShortPB toProtobufMessage(Short theObject) throws ProtobufSerializationException {
    ShortPB.Builder builder = ShortPB.newBuilder();
    // A null Short leaves the value unset, which hasValue later reports as absent, so null
    // round-trips as null.
    if (theObject != null) {
      builder.setValue(theObject.shortValue());
    }
    return builder.build();
  }

  @Override
  public @Nullable Short fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
    ShortPB pb = (ShortPB) theMessage;
    if (pb.hasValue()) {
      // Protocol Buffers has no 16-bit type, so the value is narrowed here. A number written by
      // another sender is truncated, for example 70000 becomes 4464.
      return (short)pb.getValue();
    } else {
      return null;
    }
  }

}
