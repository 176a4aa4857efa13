/*
 * Encodes a server activity level as its enum ordinal in ActivityLevelPB and decodes it by
 * indexing the enum's values, so the wire value depends on the declaration order of the constants.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.protocolbuffers.ServerIdProto.ActivityLevelPB;

public class ActivityLevelSerializer implements ProtobufSerializable<ServerId.ActivityLevel, ActivityLevelPB> {
    @Override
    public ActivityLevelPB getProtoMsgInstance() {
        return ActivityLevelPB.getDefaultInstance();
    }

    @Override
    public ActivityLevelPB toProtobufMessage(ServerId.ActivityLevel activityLevel) throws ProtobufSerializationException {
        // The ordinal is the only data sent, so reordering or inserting constants changes what
        // existing numbers mean on the other side.
        return ActivityLevelPB.newBuilder().setActivityLevelValue(activityLevel.ordinal()).build();
    }

    @Override
    public ServerId.ActivityLevel fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        ActivityLevelPB pb = (ActivityLevelPB) theMessage;
        // A number with no matching constant, for example 5 when only three constants exist,
        // throws ArrayIndexOutOfBoundsException rather than a deserialization exception.
        return ServerId.ActivityLevel.values()[pb.getActivityLevelValue()];
    }
}
