/*
 * Converts a Float[] to and from a FloatObjectListPB by passing each element through a
 * FloatSerializer in both directions, one FloatPB per slot, keeping length and order. A null array
 * is written as an empty list and reads back as a zero-length array, not null.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.generic.FloatSerializer;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class FloatObjectArraySerializer implements ProtobufSerializable<Float[],
    GenericObjectProto.FloatObjectListPB> {

    /**
     * Created with the instance and reused for every element in both directions.
     */
    private final FloatSerializer serializer = new FloatSerializer();

    public FloatObjectArraySerializer() {
    }

    @Override
    public GenericObjectProto.FloatObjectListPB getProtoMsgInstance() {
        return GenericObjectProto.FloatObjectListPB.getDefaultInstance();
    }


    @Override
    public GenericObjectProto.FloatObjectListPB toProtobufMessage(Float[] theObject) throws ProtobufSerializationException {
        if (theObject == null) {
            return GenericObjectProto.FloatObjectListPB.newBuilder().build();
        } else {
            List<GenericObjectProto.FloatPB> items = new ArrayList<>(theObject.length);
            // Each element, null or not, goes to the FloatSerializer unchanged, and how a null
            // slot is encoded depends on that serializer.
            for (Float i : theObject) {
                items.add(this.serializer.toProtobufMessage(i));
            }
            return GenericObjectProto.FloatObjectListPB.newBuilder().addAllValues(items).build();
        }
    }

    @Override
    public Float[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        GenericObjectProto.FloatObjectListPB pb = (GenericObjectProto.FloatObjectListPB) theMessage;
        // Sized from the repeated count, so an empty message gives a zero-length array.
        Float[] ret = new Float[pb.getValuesCount()];
        for (int i = 0; i < pb.getValuesCount(); i++) {
            GenericObjectProto.FloatPB item = pb.getValues(i);
            ret[i] = serializer.fromProtobufMessage(item);
        }
        return ret;
    }
}
