/*
 * Maps a BoundValue to and from a BoundValuePB that holds only its bind type and binding, so a
 * round trip rebuilds the BoundValue from just those two fields.
 */
package com.garvozo.metro.api.tags;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto.BoundValuePB;
import com.garvozo.metro.api.ProtobufSerializable;

public class BoundValueSerializer implements ProtobufSerializable<BoundValue, BoundValuePB> {

    @Override
    public BoundValuePB getProtoMsgInstance() {
        return BoundValuePB.getDefaultInstance();
    }

    /**
     * Protobuf builder setters throw NullPointerException on null, so a BoundValue with a null
     * bind type or binding cannot be written.
     */
    @Override
    public BoundValuePB toProtobufMessage(BoundValue boundValue) throws ProtobufSerializationException {
        return BoundValuePB.newBuilder()
            .setBindType(boundValue.getBindType())
            .setBinding(boundValue.getBinding())
            .build();
    }

    @Override
    public BoundValue fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The message must be a BoundValuePB; any other type throws ClassCastException.
        BoundValuePB pb = (BoundValuePB) theMessage;
        return new BoundValue(pb.getBindType(), pb.getBinding());
    }

}
