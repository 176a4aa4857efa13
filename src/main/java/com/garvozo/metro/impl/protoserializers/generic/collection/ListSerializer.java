/*
 * Serializes a List by packing each element into a protobuf Any and recording an integer code for
 * the list's kind: 1 for ArrayList, 2 for LinkedList, 0 for anything else. Reading builds a list
 * of the recorded kind and finds the element serializer through the global registry from the first
 * item's type URL. Each item is then unpacked and converted in order, and code-0 results are
 * wrapped as unmodifiable.
 */
package com.garvozo.metro.impl.protoserializers.generic.collection;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.protocolbuffers.CollectionProto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class ListSerializer implements ProtobufSerializable<List<?>, CollectionProto.ListPB> {
    private final Logger logger = MetroLoggers.getLogger("serializers." + getClass().getSimpleName());

    public ListSerializer() {
    }

    @Override
    public CollectionProto.ListPB getProtoMsgInstance() {
        return CollectionProto.ListPB.getDefaultInstance();
    }

    @Override
    public CollectionProto.ListPB toProtobufMessage( List<?> theList )
            throws ProtobufSerializationException {

        // Null is treated as an empty list and serializes the same way.
        if ( theList == null )
            theList = Collections.emptyList();

        CollectionProto.ListPB.Builder builder = CollectionProto.ListPB.newBuilder();

        // An empty list leaves the kind code at its default 0, so an empty ArrayList reads back as
        // an unmodifiable empty list.
        if ( theList.isEmpty() ) {
            logger.debug("Serializing empty List");
        }
        else {
            // The element class is taken from the first element only and passed, with the whole
            // list, to the packing helper.
            Class<?> listTypeClazz = theList.get(0).getClass();
            List<Any> listValues = ProtobufUtil.packAnyToList(listTypeClazz, theList);

            // instanceof also matches subclasses, so a subclass of ArrayList is recorded as 1 and
            // read back as a plain ArrayList.
            if ( theList instanceof ArrayList ) {
                builder.setListTypeValue(1);
            }
            else if ( theList instanceof LinkedList ) {
                builder.setListTypeValue(2);
            }
            else {
                logger.debug("Serializing List as generic immutable list");
                builder.setListTypeValue(0);
            }

            builder.addAllItems(listValues);
        }

        return builder.build();
    }

    @Override
    public List<?> fromProtobufMessage( Message theMessage )
            throws ProtobufDeserializationException {

        CollectionProto.ListPB pb = (CollectionProto.ListPB) theMessage;
        List<Any> anyItems = pb.getItemsList();

        List<Object> ret = null;
        boolean isImmutableList = false;

        // Codes are compared as raw ints, so any value other than 1 or 2, including 0 and
        // unrecognized ones, takes the unmodifiable path.
        if ( pb.getListTypeValue() == 1 ) {
            ret = new ArrayList<>();
        }
        else if ( pb.getListTypeValue() == 2 ) {
            ret = new LinkedList<>();
        }
        else {
            isImmutableList = true;
            ret = new ArrayList<>();
            logger.debug("List will be deserialized into generic immutable list");
        }

        if ( !anyItems.isEmpty() ) {
            // Only the first item's type URL selects the serializer, and every item is then
            // unpacked as that serializer's message class.
            String typeUrl = anyItems.get(0).getTypeUrl();
            ProtobufSerializable<?, ?> contentsSerializer = null;

            try {
                contentsSerializer = MetroProtobufRegistry.get().getByTypeUrl(typeUrl);
            }
            catch ( SerializableNotFoundException e ) {
                String errMsg = String.format("No ProtobufSerializable implementation found for List contents. " +
                        "Message='%s'", ProtobufUtil.protobufMsgToJson(pb));
                throw new ProtobufDeserializationException(errMsg, e);
            }

            Class<?> protoClass = contentsSerializer.getProtoMsgInstance().getClass();

            if ( logger.isDebugEnabled() ) {
                logger.debug(String.format("Will use Protobuf to deserialize List message. Message='%s'",
                        ProtobufUtil.protobufMsgToJson(pb)));
            }

            for ( Any item : anyItems ) {
                Message unpacked = null;
                try {
                    // Any.unpack checks the item's type URL against the class and throws
                    // InvalidProtocolBufferException on a mismatch, which is rethrown with the
                    // item as JSON.
                    unpacked = item.unpack((Class<? extends Message>) protoClass);
                }
                catch ( InvalidProtocolBufferException e ) {
                    throw new ProtobufDeserializationException(
                            String.format("Could not unpack List item '%s'", ProtobufUtil.protobufMsgToJson(item)), e);
                }
                Object obj = contentsSerializer.fromProtobufMessage(unpacked);
                ret.add(obj);
            }
        }

        // Elements are added to a mutable list first and wrapped only afterwards, because the
        // unmodifiable wrapper rejects add.
        if ( isImmutableList ) {
            return Collections.unmodifiableList(ret);
        }

        return ret;
    }

}
