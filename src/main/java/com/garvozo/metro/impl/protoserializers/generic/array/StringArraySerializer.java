/*
 * Converts a String array to a list of string messages by passing each element to a shared
 * StringSerializer. The array is rebuilt by passing each message back through the same serializer
 * in index order. Length and order are kept, and how individual strings, null ones included, are
 * encoded is left to the delegate.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.generic.StringSerializer;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class StringArraySerializer
        implements ProtobufSerializable<String[], GenericObjectProto.StringListPB> {

    private final StringSerializer serializer = new StringSerializer();

    @Override
    public GenericObjectProto.StringListPB getProtoMsgInstance() {
        return GenericObjectProto.StringListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.StringListPB toProtobufMessage( String[] theObject )
            throws ProtobufSerializationException {

        // A null array gives an empty message, which reads back as an empty array rather than
        // null.
        if ( theObject == null )
            return GenericObjectProto.StringListPB.newBuilder().build();

        List<GenericObjectProto.StringPB> items = new ArrayList<>(theObject.length);
        for ( String s : theObject ) {
            items.add(serializer.toProtobufMessage(s));
        }

        return GenericObjectProto.StringListPB.newBuilder().addAllValues(items).build();
    }

    @Override
    public String[] fromProtobufMessage( Message theMessage )
            throws ProtobufDeserializationException {

        GenericObjectProto.StringListPB pb = (GenericObjectProto.StringListPB) theMessage;
        // The length comes from the message entry count, so entry i fills slot i.
        String[] ret = new String[pb.getValuesCount()];

        for ( int i = 0; i < pb.getValuesCount(); i++ ) {
            GenericObjectProto.StringPB item = pb.getValues(i);
            ret[i] = serializer.fromProtobufMessage(item);
        }

        return ret;
    }
}
