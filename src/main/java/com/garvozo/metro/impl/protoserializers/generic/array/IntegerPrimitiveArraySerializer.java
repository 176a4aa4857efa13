/*
 * Converts an int[] to and from an IntegerPrimitiveListPB whose repeated value field holds plain
 * ints, with no message per element. Length and order carry over: {7, -3, 0} becomes values [7,
 * -3, 0] and reads back as {7, -3, 0}. A null array is written as an empty message and reads back
 * as a zero-length array.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class IntegerPrimitiveArraySerializer implements ProtobufSerializable<int[],
    GenericObjectProto.IntegerPrimitiveListPB> {
    public IntegerPrimitiveArraySerializer() {

    }

    @Override
    public GenericObjectProto.IntegerPrimitiveListPB getProtoMsgInstance() {
        return GenericObjectProto.IntegerPrimitiveListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.IntegerPrimitiveListPB toProtobufMessage(int[] theObject) throws ProtobufSerializationException {
        if (theObject == null) {
            return GenericObjectProto.IntegerPrimitiveListPB.newBuilder().build();
        } else {
            // Each int is boxed because addAllValue takes an Iterable of Integer, and the list is
            // presized to the array length.
            List<Integer> theList = new ArrayList<>(theObject.length);
            for (int val : theObject) {
                theList.add(val);
            }

            return GenericObjectProto.IntegerPrimitiveListPB.newBuilder().addAllValue(theList).build();
        }
    }

    @Override
    public int[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        GenericObjectProto.IntegerPrimitiveListPB pb = (GenericObjectProto.IntegerPrimitiveListPB) theMessage;
        List<Integer> theList = pb.getValueList();
        int[] ret = new int[theList.size()];
        for (int i = 0; i < theList.size(); i++) {
            // Unboxes entry i into slot i of a freshly allocated array.
            ret[i] = theList.get(i);
        }
        return ret;
    }
}
