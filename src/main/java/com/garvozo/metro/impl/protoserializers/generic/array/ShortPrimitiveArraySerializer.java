/*
 * Converts a short array to and from a protobuf message that stores each element as an int. Each
 * value widens losslessly on write and is cast back to short on read, preserving order and length.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class ShortPrimitiveArraySerializer
        implements ProtobufSerializable<short[], GenericObjectProto.ShortPrimitiveListPB> {

    @Override
    public GenericObjectProto.ShortPrimitiveListPB getProtoMsgInstance() {
        return GenericObjectProto.ShortPrimitiveListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.ShortPrimitiveListPB toProtobufMessage( short[] theObject )
            throws ProtobufSerializationException {

        // A null array becomes an empty message and so reads back as an empty array.
        if ( theObject == null )
            return GenericObjectProto.ShortPrimitiveListPB.newBuilder().build();

        List<Integer> theList = new ArrayList<>(theObject.length);

        // Declaring the loop variable as int widens each short before it is boxed to Integer,
        // which the list's element type requires.
        for ( int val : theObject )
            theList.add(val);

        return GenericObjectProto.ShortPrimitiveListPB.newBuilder().addAllValue(theList).build();
    }

    @Override
    public short[] fromProtobufMessage( Message theMessage )
            throws ProtobufDeserializationException {

        GenericObjectProto.ShortPrimitiveListPB pb = (GenericObjectProto.ShortPrimitiveListPB) theMessage;

        List<Integer> theList = pb.getValueList();
        short[] ret = new short[theList.size()];

        for ( int i = 0; i < theList.size(); i++ ) {
            int intVal = theList.get(i);
            // Narrowing keeps the low 16 bits, so an int of 40000 written elsewhere would become
            // -25536.
            ret[i] = (short) intVal;
        }

        return ret;
    }
}
