/*
 * Converts a float[] to and from a FloatPrimitiveListPB whose repeated value field holds plain
 * floats, with no wrapper per element. Order and length carry over, so {0.25f, 3f} becomes values
 * [0.25, 3.0] and reads back as the same array. A null array is written as an empty message and
 * reads back as a zero-length array.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class FloatPrimitiveArraySerializer implements ProtobufSerializable<float[],
    GenericObjectProto.FloatPrimitiveListPB> {

    public FloatPrimitiveArraySerializer() {

    }

    @Override
    public GenericObjectProto.FloatPrimitiveListPB getProtoMsgInstance() {
        return GenericObjectProto.FloatPrimitiveListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.FloatPrimitiveListPB toProtobufMessage(float[] theObject) throws ProtobufSerializationException {
        if (theObject == null) {
            return GenericObjectProto.FloatPrimitiveListPB.newBuilder().build();
        } else {
            // Boxing is needed because addAllValue takes an Iterable of Float, and presizing
            // avoids regrowth.
            List<Float> theList = new ArrayList<>(theObject.length);
            for (float val : theObject) {
                theList.add(val);
            }
            return GenericObjectProto.FloatPrimitiveListPB.newBuilder().addAllValue(theList).build();
        }
    }

    @Override
    public float[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        GenericObjectProto.FloatPrimitiveListPB pb = (GenericObjectProto.FloatPrimitiveListPB) theMessage;
        List<Float> theList = pb.getValueList();
        float[] ret = new float[theList.size()];
        for (int i = 0; i < theList.size(); i++) {
            // Unboxes entry i into slot i, giving a new array independent of the message's list.
            ret[i] = theList.get(i);
        }
        return ret;
    }
}
