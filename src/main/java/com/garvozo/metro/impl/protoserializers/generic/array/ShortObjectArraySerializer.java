/*
 * Converts a Short wrapper array to a list of integer messages, one per element, keeping null
 * elements as their own entries. Values widen to int through IntegerSerializer on the way out and
 * are narrowed back to short on the way in. Each entry's presence flag decides between a number
 * and null.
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

public class ShortObjectArraySerializer
        implements ProtobufSerializable<Short[], GenericObjectProto.ShortObjectListPB> {

    private final IntegerSerializer serializer = new IntegerSerializer();

    @Override
    public GenericObjectProto.ShortObjectListPB getProtoMsgInstance() {
        return GenericObjectProto.ShortObjectListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.ShortObjectListPB toProtobufMessage( Short[] theObject )
            throws ProtobufSerializationException {

        // A null array, unlike a null element, becomes an empty message and reads back as an empty
        // array.
        if ( theObject == null )
            return GenericObjectProto.ShortObjectListPB.newBuilder().build();

        List<GenericObjectProto.IntegerPB> theList = new ArrayList<>(theObject.length);
        for ( Short val : theObject ) {
            // Null elements go to the delegate as null rather than being unboxed, since casting a
            // null Short to int would throw NullPointerException.
            if ( val != null )
                theList.add(serializer.toProtobufMessage((int) val));

            else
                theList.add(serializer.toProtobufMessage(null));
        }

        return GenericObjectProto.ShortObjectListPB.newBuilder().addAllValues(theList).build();
    }

    @Override
    public Short[] fromProtobufMessage( Message theMessage )
            throws ProtobufDeserializationException {

        GenericObjectProto.ShortObjectListPB pb = (GenericObjectProto.ShortObjectListPB) theMessage;
        Short[] ret = new Short[pb.getValuesCount()];

        for ( int i = 0; i < pb.getValuesCount(); i++ ) {
            GenericObjectProto.IntegerPB val = pb.getValues(i);
            // The narrowing cast keeps only the low 16 bits, so a stored 70000 would read back as
            // 4464.
            if ( val.hasValue() )
                ret[i] = (short) val.getValue();

            else
                ret[i] = null;
        }

        return ret;
    }
}
