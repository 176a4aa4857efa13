/*
 * Converts a Boolean[] to and from a BooleanObjectListPB by handing each element to a
 * BooleanSerializer, so one BooleanPB entry stands for one array slot. Serialization keeps array
 * order and length, and deserialization rebuilds an array of the same size in the same order. A
 * null array is written as an empty list, so it reads back as an empty array, not null.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.generic.BooleanSerializer;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class BooleanObjectArraySerializer implements ProtobufSerializable<Boolean[],
    GenericObjectProto.BooleanObjectListPB> {

    /**
     * Element converter used in both directions, created once per instance.
     */
    private BooleanSerializer serializer;

    public BooleanObjectArraySerializer() {
        this.serializer = new BooleanSerializer();
    }

    @Override
    public GenericObjectProto.BooleanObjectListPB getProtoMsgInstance() {
        return GenericObjectProto.BooleanObjectListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.BooleanObjectListPB toProtobufMessage(Boolean[] theObject) throws ProtobufSerializationException {
        if (theObject == null) {
            return GenericObjectProto.BooleanObjectListPB.newBuilder().build();
        } else {
            List<GenericObjectProto.BooleanPB> items = new ArrayList<>(theObject.length);
            for (Boolean b : theObject) {
                items.add(this.serializer.toProtobufMessage(b));
            }
            return GenericObjectProto.BooleanObjectListPB.newBuilder().addAllValues(items).build();
        }
    }

    @Override
    public Boolean[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast throws ClassCastException if given any other message type.
        GenericObjectProto.BooleanObjectListPB pb = (GenericObjectProto.BooleanObjectListPB) theMessage;
        // Sized from the repeated count, so an empty message yields a zero-length array.
        Boolean[] ret = new Boolean[pb.getValuesCount()];
        for (int i = 0; i < pb.getValuesCount(); i++) {
            GenericObjectProto.BooleanPB item = pb.getValues(i);
            ret[i] = serializer.fromProtobufMessage(item);
        }
        return ret;
    }
}
