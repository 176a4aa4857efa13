/*
 * Serializes a general Collection by dispatching on its runtime type to the list or set
 * serializer, then wrapping the result in a message that holds one of the two. Reading checks
 * which of the two is present and hands it to the matching serializer, so the kind of the returned
 * collection follows from what was written.
 */
package com.garvozo.metro.impl.protoserializers.generic.collection;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.protocolbuffers.CollectionProto;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CollectionSerializer implements ProtobufSerializable<Collection<?>, CollectionProto.CollectionPB> {

    /**
     * Both delegates are created once per instance and reused on every call.
     */
    private final ListSerializer listSerializer = new ListSerializer();
    private final SetSerializer setSerializer = new SetSerializer();

    public CollectionSerializer() {
    }

    @Override
    public CollectionProto.CollectionPB getProtoMsgInstance() {
        return CollectionProto.CollectionPB.getDefaultInstance();
    }

    @Override
    public CollectionProto.CollectionPB toProtobufMessage( Collection<?> theCollection )
            throws ProtobufSerializationException {

        // The list and set serializers treat null as empty, but this entry point rejects null
        // outright.
        if ( theCollection == null )
            throw new ProtobufSerializationException("Collection cannot be null");

        // List is tested before Set, so a collection implementing both interfaces is written as a
        // list.
        if ( theCollection instanceof List<?> list ) {
            return CollectionProto.CollectionPB
                    .newBuilder()
                    .setTheList(listSerializer.toProtobufMessage(list))
                    .build();
        }
        else if ( theCollection instanceof Set<?> set ) {
            return CollectionProto.CollectionPB
                    .newBuilder()
                    .setTheSet(setSerializer.toProtobufMessage(set))
                    .build();
        }
        else {
            // Any other collection type, such as an ArrayDeque, which is neither a List nor a Set,
            // is refused.
            throw new ProtobufSerializationException(
                    "Cannot serialize collection type '%s'".formatted(theCollection.getClass().getName()));
        }
    }

    @Override
    public Collection<?> fromProtobufMessage( Message theMessage )
            throws ProtobufDeserializationException {

        CollectionProto.CollectionPB pb = (CollectionProto.CollectionPB) theMessage;

        // If neither field is present, the message is rendered as JSON in the error text to show
        // what arrived.
        if ( pb.hasTheList() )
            return listSerializer.fromProtobufMessage(pb.getTheList());

        else if ( pb.hasTheSet() )
            return setSerializer.fromProtobufMessage(pb.getTheSet());

        else
            throw new ProtobufDeserializationException(
                    "Cannot deserialize collection, collection type is unknown. PB='%s'"
                            .formatted(ProtobufUtil.protobufMsgToJson(pb)));
    }
}
