/*
 * Converts a Double[] to and from a DoubleObjectListPB by passing each element through a
 * DoubleSerializer in both directions, one DoublePB per array slot, in order. Because every slot
 * gets its own message, the array length is kept exactly: a three-element array yields three
 * entries. A null array is written as an empty list and reads back as a zero-length array rather
 * than null.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.generic.DoubleSerializer;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class DoubleObjectArraySerializer implements ProtobufSerializable<Double[],
    GenericObjectProto.DoubleObjectListPB> {

    /**
     * Element converter created once in the constructor and reused for every element.
     */
    private final DoubleSerializer serializer;

    public DoubleObjectArraySerializer() {
        this.serializer = new DoubleSerializer();
    }

    @Override
    public GenericObjectProto.DoubleObjectListPB getProtoMsgInstance() {
        return GenericObjectProto.DoubleObjectListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.DoubleObjectListPB toProtobufMessage(Double[] theObject) throws ProtobufSerializationException {
        if (theObject == null) {
            return GenericObjectProto.DoubleObjectListPB.newBuilder().build();
        } else {
            List<GenericObjectProto.DoublePB> items = new ArrayList<>(theObject.length);
            for (Double i : theObject) {
                items.add(this.serializer.toProtobufMessage(i));
            }
            return GenericObjectProto.DoubleObjectListPB.newBuilder().addAllValues(items).build();
        }
    }

    @Override
    public Double[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        GenericObjectProto.DoubleObjectListPB pb = (GenericObjectProto.DoubleObjectListPB) theMessage;
        // The result length equals the repeated count, and each index i is filled from entry i.
        Double[] ret = new Double[pb.getValuesCount()];
        for (int i = 0; i < pb.getValuesCount(); i++) {
            GenericObjectProto.DoublePB item = pb.getValues(i);
            ret[i] = serializer.fromProtobufMessage(item);
        }
        return ret;
    }
}
