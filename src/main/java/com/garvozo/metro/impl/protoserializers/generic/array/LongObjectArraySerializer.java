/*
 * Converts a Long[] to and from a LongObjectListPB, delegating each element in both directions to
 * a LongSerializer, one LongPB per array slot. Entry order matches array order, so index i in the
 * message maps back to index i in the result. A null array is written as an empty list and reads
 * back as a zero-length array rather than null.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.generic.LongSerializer;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.List;

public class LongObjectArraySerializer implements ProtobufSerializable<Long[],
    GenericObjectProto.LongObjectListPB> {

    /**
     * Created once per instance and reused for every element on both the write and read paths.
     */
    private final LongSerializer serializer;

    public LongObjectArraySerializer() {
        this.serializer = new LongSerializer();
    }

    @Override
    public GenericObjectProto.LongObjectListPB getProtoMsgInstance() {
        return GenericObjectProto.LongObjectListPB.getDefaultInstance();
    }


    @Override
    public GenericObjectProto.LongObjectListPB toProtobufMessage(Long[] theObject) throws ProtobufSerializationException {
        if (theObject == null) {
            return GenericObjectProto.LongObjectListPB.newBuilder().build();
        } else {
            List<GenericObjectProto.LongPB> items = new ArrayList<>(theObject.length);
            for (Long i : theObject) {
                items.add(this.serializer.toProtobufMessage(i));
            }
            return GenericObjectProto.LongObjectListPB.newBuilder().addAllValues(items).build();
        }
    }

    @Override
    public Long[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        GenericObjectProto.LongObjectListPB pb = (GenericObjectProto.LongObjectListPB) theMessage;
        // Sized from the repeated count, so an empty message gives a zero-length array.
        Long[] ret = new Long[pb.getValuesCount()];
        for (int i = 0; i < pb.getValuesCount(); i++) {
            GenericObjectProto.LongPB item = pb.getValues(i);
            ret[i] = serializer.fromProtobufMessage(item);
        }
        return ret;
    }
}
