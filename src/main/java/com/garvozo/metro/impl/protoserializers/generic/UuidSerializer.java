/*
 * Converts a java.util.UUID to and from a UUID_PB by way of its standard hyphenated text form,
 * using field presence to carry null.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.UUID_PB;

import java.util.UUID;

public class UuidSerializer implements ProtobufSerializable<UUID, GenericObjectProto.UUID_PB> {

  @Override
  public UUID_PB getProtoMsgInstance() {
    return GenericObjectProto.UUID_PB.getDefaultInstance();
  }

  @Override
  public UUID_PB toProtobufMessage(UUID theObject) throws ProtobufSerializationException {
    UUID_PB.Builder builder = UUID_PB.newBuilder();
    if (theObject != null) {
      // toString gives the 36-character hyphenated form, which UUID.fromString parses back to an
      // equal UUID.
      builder.setValue(theObject.toString());
    }
    return builder.build();
  }

  @Override
  public UUID fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
    UUID_PB pb = (UUID_PB) theMessage;
    // An unset value returns null. A set value that is not a valid UUID string makes
    // UUID.fromString throw IllegalArgumentException.
    if (pb.hasValue()) {
      return UUID.fromString(pb.getValue());
    } else {
      return null;
    }
  }

}
