/*
 * Converts an Object array to a list message whose entries are each produced by a shared
 * AnyObjectSerializer. The array is rebuilt by handing each entry back to the same serializer in
 * index order. Length and order are kept, and what each element becomes depends on that delegate.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class ObjectArraySerializer implements ProtobufSerializable<Object[], GenericObjectProto.ObjectListPB> {

    /**
     * One delegate instance handles every element in both directions.
     */
    private final AnyObjectSerializer serializer = new AnyObjectSerializer();

    @Override
    public GenericObjectProto.ObjectListPB getProtoMsgInstance() {
        return GenericObjectProto.ObjectListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.ObjectListPB toProtobufMessage( Object[] theObject )
            throws ProtobufSerializationException {

        // A null array becomes an empty message and so comes back as an empty array, not null.
        if ( theObject == null )
            return GenericObjectProto.ObjectListPB.newBuilder().build();

        List<AnyObjectProto.AnyObjectPB> items = new ArrayList<>(theObject.length);
        for ( Object o : theObject ) {
            items.add(serializer.toProtobufMessage(o));
        }

        return GenericObjectProto.ObjectListPB.newBuilder().addAllValues(items).build();
    }

    @Override
    public Object[] fromProtobufMessage( Message theMessage )
            throws ProtobufDeserializationException {

        GenericObjectProto.ObjectListPB pb = (GenericObjectProto.ObjectListPB) theMessage;
        // The array is sized from the entry count so that slot i receives entry i.
        Object[] ret = new Object[pb.getValuesCount()];

        for ( int i = 0; i < pb.getValuesCount(); i++ ) {
            AnyObjectProto.AnyObjectPB item = pb.getValues(i);
            ret[i] = serializer.fromProtobufMessage(item);
        }

        return ret;
    }
}
