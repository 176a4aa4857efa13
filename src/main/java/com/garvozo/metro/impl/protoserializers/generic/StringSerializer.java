/*
 * Converts a String to and from a StringPB, using field presence so that null survives the round
 * trip as null.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.StringPB;

public class StringSerializer implements ProtobufSerializable<String, GenericObjectProto.StringPB> {

  @Override
  public StringPB getProtoMsgInstance() {
    return GenericObjectProto.StringPB.getDefaultInstance();
  }

  @Override
  public StringPB toProtobufMessage(String theObject) throws ProtobufSerializationException {
    StringPB.Builder builder = StringPB.newBuilder();
    // Null leaves the field unset, while an empty string sets it, so the two stay distinct when
    // read back.
    if (theObject != null) {
      builder.setValue(theObject);
    }
    return builder.build();
  }

  @Override
  public String fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
    StringPB pb = (StringPB) theMessage;
    // hasValue separates a null sender value from any string that was set. The cast throws
    // ClassCastException for other message types.
    if (pb.hasValue()) {
      return pb.getValue();
    } else {
      return null;
    }
  }

}
