/*
 * Pairs a Gson JsonElement with a generic encoder id in a record and converts it to and from a
 * UserDefinedJsonPB. The JSON part is delegated to the JsonSerializer supplied at construction.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.google.gson.JsonElement;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.UserDefinedJsonProto;
import com.garvozo.metro.protocolbuffers.UserDefinedJsonProto.UserDefinedJsonPB;

public class UserDefinedJsonSerializer implements ProtobufSerializable<UserDefinedJsonSerializer.UserDefinedObject, UserDefinedJsonPB> {

  /**
   * All JSON tree conversion goes through this instance, so this class only wraps its output
   * together with the id.
   */
  private final JsonSerializer jsonSerializer;

  @Override
  public UserDefinedJsonPB getProtoMsgInstance() {
    return UserDefinedJsonProto.UserDefinedJsonPB.getDefaultInstance();
  }

  /**
   * The caller supplies the JsonSerializer, and the same instance is used for both writing and
   * reading.
   */
  public UserDefinedJsonSerializer(JsonSerializer jsonSerializer) {
    this.jsonSerializer = jsonSerializer;
  }

  @Override
  public UserDefinedJsonPB toProtobufMessage(UserDefinedObject obj) throws ProtobufSerializationException {
    UserDefinedJsonPB.Builder builder = UserDefinedJsonPB.newBuilder();
    // The id is copied as-is next to the converted JSON, and a null record fails when its fields
    // are read.
    builder.setGenericEncoderId(obj.genericEncoderId);
    builder.setTheObject(jsonSerializer.toProtobufMessage(obj.jsonElement));
    return builder.build();
  }

  @Override
  public UserDefinedObject fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
    UserDefinedJsonPB pb = (UserDefinedJsonPB) theMessage;
    // Reading mirrors writing: the nested message goes back through the same JsonSerializer, and
    // the id is restored unchanged.
    JsonElement theObject = jsonSerializer.fromProtobufMessage(pb.getTheObject());
    return new UserDefinedObject(theObject, pb.getGenericEncoderId());
  }

  /**
   * A value record holding the JSON tree and the id that was stored alongside it in the message.
   */
  public static record UserDefinedObject(JsonElement jsonElement, String genericEncoderId) {}
}
