/*
 * Converts a double[] to and from a DoublePrimitiveListPB whose repeated value field holds plain
 * doubles, with no wrapper per element. Length and order are preserved, so {1.5, -2.0} becomes
 * values [1.5, -2.0] and reads back the same. A null array is written as an empty message and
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

public class DoublePrimitiveArraySerializer implements ProtobufSerializable<double[],
    GenericObjectProto.DoublePrimitiveListPB> {

    public DoublePrimitiveArraySerializer() {

    }

    @Override
    public GenericObjectProto.DoublePrimitiveListPB getProtoMsgInstance() {
        return GenericObjectProto.DoublePrimitiveListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.DoublePrimitiveListPB toProtobufMessage(double[] theObject) throws ProtobufSerializationException {
        if (theObject == null) {
            return GenericObjectProto.DoublePrimitiveListPB.newBuilder().build();
        } else {
            // Presized to the array length. Each element is boxed because addAllValue takes an
            // Iterable of Double.
            List<Double> theList = new ArrayList<>(theObject.length);
            for (double val : theObject) {
                theList.add(val);
            }
            return GenericObjectProto.DoublePrimitiveListPB.newBuilder().addAllValue(theList).build();
        }
    }

    @Override
    public double[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        GenericObjectProto.DoublePrimitiveListPB pb = (GenericObjectProto.DoublePrimitiveListPB) theMessage;
        List<Double> theList = pb.getValueList();
        double[] ret = new double[theList.size()];
        for (int i = 0; i < theList.size(); i++) {
            // Unboxes entry i into slot i of a new array, so the result does not share storage
            // with the message.
            ret[i] = theList.get(i);
        }
        return ret;
    }
}
