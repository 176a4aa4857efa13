/*
 * Turns the source object of a ServerMessage into a ServerMessagePB body and back, using one of
 * two encodings: an Any packed by a protobuf serializer, or raw bytes from the codec named in the
 * header. Encoding tries protobuf first and falls back to the codec. Decoding picks the branch by
 * which field the body has set. Both codec paths log through the non-protobuf logger and bump the
 * shared counter, so such a message is counted once on each side.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.codecs.CodecDirectToBytes;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.services.ServiceInvocation;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.garvozo.metro.impl.transport.ServerMessage;
import com.garvozo.metro.protocolbuffers.ServerMsgProto.ServerMessagePB;
import com.garvozo.metro.protocolbuffers.ServiceInvocationProto.ServiceInvocationPB;
import com.garvozo.metro.protocolbuffers.ServiceResponseProto.ServiceResponsePB;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Converts the source object of a direct-encoded ServerMessage to and from a ServerMessagePB; the header travels
 * separately. The source is packed in an Any by its protobuf serializer. Without one, it is carried as the bytes of
 * the header's codec, which must be able to encode directly to bytes.
 */
public class ServerMessageSerializer implements ProtobufSerializable<ServerMessage, ServerMessagePB> {

    /**
     * Held once per class and checked before the registry, so service calls and replies always use
     * these serializers whatever the registry holds.
     */
    private static final ServiceInvocationSerializer siSerializer = new ServiceInvocationSerializer();
    private static final ServiceResponseSerializer srSerializer = new ServiceResponseSerializer();

    private final Logger logger = MetroLoggers.getLogger("serializers." + getClass().getSimpleName());

    @Override
    public ServerMessagePB getProtoMsgInstance() {
        return ServerMessagePB.getDefaultInstance();
    }

    @Override
    public ServerMessagePB toProtobufMessage(ServerMessage sm) throws ProtobufSerializationException {
        Object source = sm.getSource();
        try {
            // Throws SerializableNotFoundException when no serializer fits the source's class, or
            // ProtobufSerializationException from the serializer itself; either sends control to
            // the codec fallback below.
            ProtobufSerializable<Object, Message> serializer = serializerFor(source);
            return ServerMessagePB.newBuilder().setPayload(Any.pack(serializer.toProtobufMessage(source))).build();
        } catch (SerializableNotFoundException | ProtobufSerializationException e) {
            // A ServiceInvocation with an argument no serializer handles fails the same way.
            MessageCodec codec = MessageCodecFactory.get().getCodec(sm.getCodecName());
            // Only a codec that encodes straight to bytes can fill codecEncodedPayload; with any
            // other codec, or a null one, the original protobuf failure is kept as the cause.
            if (!(codec instanceof CodecDirectToBytes direct)) {
                throw new ProtobufSerializationException(String.format(
                        "Could not serialize '%s' with Protobuf or with codec '%s'", source, sm.getCodecName()), e);
            }
            String logMsg = String.format("Will use codec '%s' to serialize message '%s'. Object='%s'",
                    sm.getCodecName(), sm.getIntentName(), source);
            ProtobufUtil.logNonProtobufMessage(getClass().getSimpleName(), logMsg);
            logger.trace(logMsg, e);
            // Counted before the codec runs, so a codec failure below still counts the message.
            ProtobufUtil.incrementNonProtobufCounter();
            try {
                return ServerMessagePB.newBuilder()
                        .setCodecEncodedPayload(ByteString.copyFrom(direct.encodeDirect(source)))
                        .build();
            } catch (Exception ex) {
                throw new ProtobufSerializationException(String.format(
                        "Codec '%s' could not serialize '%s'", sm.getCodecName(), source), ex);
            }
        }
    }

    @Override
    public ServerMessage fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // With a fresh header, a codec-encoded body is decoded with the codec name that fresh
        // header holds; callers that have the header that travelled with the body use the
        // two-argument form.
        return fromProtobufMessage((ServerMessagePB) theMessage, new ServerMessage.ServerMessageHeader());
    }

    /**
     * Decodes the body and joins it with the header that travelled beside it.
     */
    public ServerMessage fromProtobufMessage(ServerMessagePB pb, ServerMessage.ServerMessageHeader header)
            throws ProtobufDeserializationException {
        Object source;
        if (pb.hasPayload()) {
            Any payload = pb.getPayload();
            try {
                ProtobufSerializable<?, ?> serializer = serializerFor(payload);
                // The Any is unpacked as the type of the serializer's default instance; if the Any
                // holds a different type, unpack throws InvalidProtocolBufferException, which is
                // reported below with the body as JSON.
                source = serializer.fromProtobufMessage(payload.unpack(serializer.getProtoMsgInstance().getClass()));
            } catch (SerializableNotFoundException | InvalidProtocolBufferException e) {
                throw new ProtobufDeserializationException(String.format(
                        "Could not deserialize message '%s'. Message='%s'", header.getIntentName(),
                        ProtobufUtil.protobufMsgToJson(pb)), e);
            }
        } else if (pb.hasCodecEncodedPayload()) {
            ProtobufUtil.logNonProtobufMessage(getClass().getSimpleName(), String.format(
                    "Will use codec '%s' to deserialize message '%s'", header.getCodecName(), header.getIntentName()));
            ProtobufUtil.incrementNonProtobufCounter();
            MessageCodec codec = MessageCodecFactory.get().getCodec(header.getCodecName());
            // Decoding needs the same kind of codec as encoding: the codec named in the header
            // must encode directly to bytes.
            if (!(codec instanceof CodecDirectToBytes direct)) {
                throw new ProtobufDeserializationException(String.format(
                        "Codec '%s' cannot decode message '%s'", header.getCodecName(), header.getIntentName()));
            }
            try {
                source = direct.decodeDirect(pb.getCodecEncodedPayload().toByteArray());
            } catch (Exception e) {
                throw new ProtobufDeserializationException(String.format(
                        "Codec '%s' could not deserialize message '%s'", header.getCodecName(),
                        header.getIntentName()), e);
            }
        } else {
            // A body with neither field set, such as an empty ServerMessagePB, is refused.
            throw new ProtobufDeserializationException(String.format("Message '%s' has no body. Message='%s'",
                    header.getIntentName(), ProtobufUtil.protobufMsgToJson(pb)));
        }
        return ServerMessage.createForDirectEncoded(header, source);
    }

    @SuppressWarnings("unchecked")
    private ProtobufSerializable<Object, Message> serializerFor(Object source) throws SerializableNotFoundException {
        // For example, a ServiceInvocation source takes siSerializer here without a registry
        // lookup, while a String source goes to ProtobufUtil.getSerializer by its own class.
        if (source instanceof ServiceInvocation) {
            return (ProtobufSerializable<Object, Message>) (ProtobufSerializable<?, ?>) siSerializer;
        } else if (source instanceof ServiceResponse) {
            return (ProtobufSerializable<Object, Message>) (ProtobufSerializable<?, ?>) srSerializer;
        }
        // A null source is taken by the Object serializer.
        return ProtobufUtil.getSerializer(Optional.of(logger), source,
                source == null ? Object.class : source.getClass());
    }

    private ProtobufSerializable<?, ?> serializerFor(Any payload) throws SerializableNotFoundException {
        // Matches the type URL of the packed message, the counterpart of the checks on the
        // source's class when encoding.
        if (payload.is(ServiceInvocationPB.class)) {
            return siSerializer;
        } else if (payload.is(ServiceResponsePB.class)) {
            return srSerializer;
        }
        // Any other type is found by its type URL in the registry; a miss throws
        // SerializableNotFoundException, which the caller wraps in a
        // ProtobufDeserializationException.
        return MetroProtobufRegistry.get().getByTypeUrl(payload.getTypeUrl());
    }
}
