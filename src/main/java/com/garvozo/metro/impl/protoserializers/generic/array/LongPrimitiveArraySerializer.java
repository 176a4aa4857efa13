/*
 * Converts a long array to a repeated-long protobuf message and back. Each element is boxed into a
 * list on the way out and unboxed one index at a time on the way back, so element order and count
 * are kept.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class LongPrimitiveArraySerializer
        implements ProtobufSerializable<long[], GenericObjectProto.LongPrimitiveListPB> {

    @Override
    public GenericObjectProto.LongPrimitiveListPB getProtoMsgInstance() {
        return GenericObjectProto.LongPrimitiveListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.LongPrimitiveListPB toProtobufMessage( long[] theObject )
            throws ProtobufSerializationException {

        // A null array yields an empty message, so it reads back as a zero-length array rather
        // than null.
        if ( theObject == null )
            return GenericObjectProto.LongPrimitiveListPB.newBuilder().build();

        List<Long> theList = new ArrayList<>(theObject.length);
        for ( long val : theObject ) {
            theList.add(val);
        }

        return GenericObjectProto.LongPrimitiveListPB.newBuilder().addAllValue(theList).build();
    }

    @Override
    public long[] fromProtobufMessage( Message theMessage )
            throws ProtobufDeserializationException {

        // The cast expects the message type that getProtoMsgInstance returns; a different message
        // type fails here with ClassCastException.
        GenericObjectProto.LongPrimitiveListPB pb = (GenericObjectProto.LongPrimitiveListPB) theMessage;

        List<Long> theList = pb.getValueList();
        long[] ret = new long[theList.size()];

        for (int i = 0; i < theList.size(); i++) {
            ret[i] = theList.get(i);
        }

        return ret;
    }
}
