/*
 * Serializes a Set by packing each element into a protobuf Any and recording a kind code: 1 for
 * HashSet, 2 for EnumSet, 0 otherwise. Reading collects the elements into a HashSet, converting
 * each one with the serializer that the global registry maps to the first item's type URL. The
 * result is returned as is for code 1, copied into an EnumSet for code 2, or wrapped as
 * unmodifiable for any other code.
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

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class SetSerializer implements ProtobufSerializable<Set<?>, CollectionProto.SetPB> {
    private final Logger logger = MetroLoggers.getLogger("serializers." + getClass().getSimpleName());

    public SetSerializer() {
    }

    @Override
    public CollectionProto.SetPB getProtoMsgInstance() {
        return CollectionProto.SetPB.getDefaultInstance();
    }

    @Override
    public CollectionProto.SetPB toProtobufMessage( Set<?> theSet )
            throws ProtobufSerializationException {

        // Null is treated as an empty set.
        if ( theSet == null )
            theSet = Collections.emptySet();

        CollectionProto.SetPB.Builder builder = CollectionProto.SetPB.newBuilder();

        // An empty set leaves the kind code at 0, so an empty EnumSet or HashSet reads back as an
        // unmodifiable empty set, and this class never writes code 2 without items.
        if ( theSet.isEmpty() ) {
            logger.debug("Serializing empty Set");
        }
        else {
            // Iteration order decides which element supplies the class, and for a HashSet that is
            // whichever element the hash order yields first.
            Class<?> setTypeClazz = theSet.iterator().next().getClass();
            List<Any> setValues = ProtobufUtil.packAnyToList(setTypeClazz, theSet);

            // LinkedHashSet is a HashSet subclass, so it is recorded as 1 and read back as a plain
            // HashSet without its insertion order.
            if ( theSet instanceof HashSet ) {
                builder.setSetTypeValue(1);
            }
            else if ( theSet instanceof EnumSet ) {
                builder.setSetTypeValue(2);
            }
            else {
                logger.debug("Serializing Set as generic immutable set");
                builder.setSetTypeValue(0);
            }

            builder.addAllItems(setValues);
        }

        return builder.build();
    }

    @Override
    public Set<?> fromProtobufMessage( Message theMessage )
            throws ProtobufDeserializationException {

        CollectionProto.SetPB pb = (CollectionProto.SetPB) theMessage;
        List<Any> anyItems = pb.getItemsList();

        Set<Object> ret = null;
        boolean isImmutableSet = false;
        boolean isEnumSet = false;

        if ( pb.getSetTypeValue() == 1 ) {
            // Every branch collects into a HashSet, and the code only decides the final wrapping
            // or copy.
            ret = new HashSet();
        }
        else if ( pb.getSetTypeValue() == 2 ) {
            ret = new HashSet();
            isEnumSet = true;
        }
        else {
            isImmutableSet = true;
            ret = new HashSet();
            logger.debug("Set will be deserialized into generic immutable Set");
        }

        if ( !anyItems.isEmpty() ) {
            // The registry lookup uses the first item only, and every item is unpacked as that
            // serializer's message class.
            String typeUrl = anyItems.get(0).getTypeUrl();
            ProtobufSerializable<?, ?> contentsSerializer = null;

            try {
                contentsSerializer = MetroProtobufRegistry.get().getByTypeUrl(typeUrl);
            }
            catch ( SerializableNotFoundException e ) {
                String errMsg = String.format("No ProtobufSerializable implementation found for Set contents. " +
                        "Message='%s'", ProtobufUtil.protobufMsgToJson(pb));
                throw new ProtobufDeserializationException(errMsg, e);
            }

            Class<?> protoClass = contentsSerializer.getProtoMsgInstance().getClass();

            if ( logger.isDebugEnabled() ) {
                logger.debug(String.format("Will use Protobuf to deserialize Set message. Message='%s'",
                        ProtobufUtil.protobufMsgToJson(pb)));
            }

            for ( Any item : anyItems ) {
                Message unpacked = null;
                try {
                    // Any.unpack throws InvalidProtocolBufferException when an item's type URL
                    // does not match the class, and the failure is rethrown with the item as JSON.
                    unpacked = item.unpack((Class<? extends Message>) protoClass);
                }
                catch ( InvalidProtocolBufferException e ) {
                    throw new ProtobufDeserializationException(
                            String.format("Could not unpack Set item '%s'", ProtobufUtil.protobufMsgToJson(item)), e);
                }
                Object obj = contentsSerializer.fromProtobufMessage(unpacked);
                // Elements that are equal after conversion collapse into one, so the result can
                // hold fewer elements than the message.
                ret.add(obj);
            }
        }

        if ( isImmutableSet ) {
            return Collections.unmodifiableSet(ret);
        }

        // EnumSet.copyOf takes the enum type from the collection's contents, which is why the
        // elements are gathered in a HashSet first.
        if ( isEnumSet ) {
            // raw collection, since the enum element type is only known at runtime
            Collection collection = ret;
            return EnumSet.copyOf(collection);
        }

        return ret;
    }

}
