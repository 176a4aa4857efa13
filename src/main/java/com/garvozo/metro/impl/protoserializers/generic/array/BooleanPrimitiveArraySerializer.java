/*
 * Converts a boolean[] to and from a BooleanPrimitiveListPB whose repeated value field holds plain
 * booleans, with no wrapper message per element. Order and length carry over unchanged: {true,
 * false} becomes values [true, false] and reads back as {true, false}. A null array is written as
 * an empty message and reads back as a zero-length array.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class BooleanPrimitiveArraySerializer implements ProtobufSerializable<boolean[],
    GenericObjectProto.BooleanPrimitiveListPB> {

    public BooleanPrimitiveArraySerializer() {
    }

    @Override
    public GenericObjectProto.BooleanPrimitiveListPB getProtoMsgInstance() {
        return GenericObjectProto.BooleanPrimitiveListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.BooleanPrimitiveListPB toProtobufMessage(boolean[] theObject) throws ProtobufSerializationException {
        if (theObject == null) {
            return GenericObjectProto.BooleanPrimitiveListPB.newBuilder().build();
        } else {
            // Each primitive is boxed here because addAllValue takes an Iterable of Boolean.
            List<Boolean> boolValues = new ArrayList<>();
            for (boolean val : theObject) {
                boolValues.add(val);
            }
            return GenericObjectProto.BooleanPrimitiveListPB.newBuilder().addAllValue(boolValues).build();
        }
    }

    @Override
    public boolean[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        GenericObjectProto.BooleanPrimitiveListPB pb = (GenericObjectProto.BooleanPrimitiveListPB) theMessage;
        List<Boolean> vals = pb.getValueList();
        boolean[] ret = new boolean[vals.size()];
        for (int i = 0; i < vals.size(); i++) {
            // Unboxes each list entry into the primitive slot at the same index.
            ret[i] = vals.get(i);
        }
        return ret;
    }
}
