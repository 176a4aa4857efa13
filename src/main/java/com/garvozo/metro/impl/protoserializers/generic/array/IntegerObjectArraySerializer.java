/*
 * Converts an Integer[] to and from an IntegerObjectListPB, delegating each element in both
 * directions to an IntegerSerializer so that each array slot maps to one IntegerPB. Writing and
 * reading walk the same indices, so entry i of the message corresponds to slot i of the array. A
 * null array is written as an empty list and comes back as a zero-length array.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.generic.IntegerSerializer;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class IntegerObjectArraySerializer implements ProtobufSerializable<Integer[],
    GenericObjectProto.IntegerObjectListPB> {

    /**
     * Element converter created once in the constructor. The same instance serves both
     * toProtobufMessage and fromProtobufMessage.
     */
    private final IntegerSerializer serializer;

    public IntegerObjectArraySerializer() {
        this.serializer = new IntegerSerializer();
    }

    @Override
    public GenericObjectProto.IntegerObjectListPB getProtoMsgInstance() {
        return GenericObjectProto.IntegerObjectListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.IntegerObjectListPB toProtobufMessage(Integer[] theObject) throws ProtobufSerializationException {
        if (theObject == null) {
            return GenericObjectProto.IntegerObjectListPB.newBuilder().build();
        } else {
            List<GenericObjectProto.IntegerPB> items = new ArrayList<>(theObject.length);
            for (Integer i : theObject) {
                items.add(this.serializer.toProtobufMessage(i));
            }
            return GenericObjectProto.IntegerObjectListPB.newBuilder().addAllValues(items).build();
        }
    }

    @Override
    public Integer[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast throws ClassCastException if the message is not an IntegerObjectListPB.
        GenericObjectProto.IntegerObjectListPB pb = (GenericObjectProto.IntegerObjectListPB) theMessage;
        Integer[] ret = new Integer[pb.getValuesCount()];
        for (int i = 0; i < pb.getValuesCount(); i++) {
            GenericObjectProto.IntegerPB item = pb.getValues(i);
            ret[i] = serializer.fromProtobufMessage(item);
        }
        return ret;
    }
}
