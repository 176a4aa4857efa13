/*
 * Converts a BroadcastEvent, a topic plus a payload map, to and from BroadcastEventPayloadPB,
 * delegating the payload to a shared MapSerializer.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.broadcast.BroadcastEvent;
import com.garvozo.metro.impl.protoserializers.generic.MapSerializer;
import com.garvozo.metro.protocolbuffers.BroadcastEventPayloadProto.BroadcastEventPayloadPB;

import java.util.HashMap;
import java.util.Map;

public class BroadcastEventPayloadSerializer
        implements ProtobufSerializable<BroadcastEvent, BroadcastEventPayloadPB> {

    /**
     * One MapSerializer is shared by all instances of this serializer.
     */
    private static final MapSerializer mapSerializer = new MapSerializer();

    @Override
    public BroadcastEventPayloadPB getProtoMsgInstance() {
        return BroadcastEventPayloadPB.getDefaultInstance();
    }

    @Override
    public BroadcastEventPayloadPB toProtobufMessage(BroadcastEvent event) throws ProtobufSerializationException {
        return BroadcastEventPayloadPB.newBuilder()
                .setTopic(event.topic())
                .setPayload(mapSerializer.toProtobufMessage(event.payload()))
                .build();
    }

    @Override
    public BroadcastEvent fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        BroadcastEventPayloadPB pb = (BroadcastEventPayloadPB) theMessage;

        Map<?, ?> rawPayload = mapSerializer.fromProtobufMessage(pb.getPayload());
        HashMap<String, Object> payload = new HashMap<>();
        // Keys come back as their toString form, so an Integer key 7 becomes "7". Two keys with
        // the same string form collapse into one entry, and the later one in iteration order wins.
        rawPayload.entrySet().forEach((entry -> {
            payload.put(entry.getKey().toString(), entry.getValue());
        }));

        return new BroadcastEvent(pb.getTopic(), payload);
    }
}
