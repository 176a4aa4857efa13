package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.metro.api.CallableEntityUtils;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.transport.ServerMessage.ServerMessageHeader;
import com.garvozo.metro.protocolbuffers.ServerMsgHeaderProto.ServerMessageHeaderPB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts a ServerMessageHeader to and from its protobuf form. On the wire the header is length-delimited (a
 * varint size, then the message), so the body can follow it on the same stream.
 */
public class ServerMessageHeaderSerializer implements ProtobufSerializable<ServerMessageHeader, ServerMessageHeaderPB> {

    @Override
    public ServerMessageHeaderPB getProtoMsgInstance() {
        return ServerMessageHeaderPB.getDefaultInstance();
    }

    @Override
    public ServerMessageHeaderPB toProtobufMessage(ServerMessageHeader header) {
        // Protobuf setters reject null, so a null intent name, version or codec name throws
        // NullPointerException here.
        return ServerMessageHeaderPB.newBuilder()
                .setIntentName(header.getIntentName())
                .setIntentVersion(header.getIntentVersion())
                .setCodecName(header.getCodecName())
                .putAllHeadersValues(header.getHeadersValues())
                .build();
    }

    @Override
    public ServerMessageHeader fromProtobufMessage(Message theMessage) {
        ServerMessageHeaderPB pb = (ServerMessageHeaderPB) theMessage;
        ServerMessageHeader header = new ServerMessageHeader();
        // The header has no version setter: setIntentName splits the versioned name again.
        header.setIntentName(CallableEntityUtils.getVersionedName(pb.getIntentName(), pb.getIntentVersion()));
        header.setCodecName(pb.getCodecName());
        // Adds to the map of the new header rather than replacing it.
        header.getHeadersValues().putAll(pb.getHeadersValuesMap());
        return header;
    }

    /**
     * The header as a self-delimiting frame, to be followed by the message body.
     */
    public InputStream getAsInputStream(ServerMessageHeaderPB pb) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The varint length prefix is what lets decode read back exactly this header and leave the
        // stream at the body.
        pb.writeDelimitedTo(bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }

    /**
     * Reads exactly one header frame, leaving the stream at the message body.
     */
    public ServerMessageHeaderPB decode(InputStream stream) throws IOException {
        // parseDelimitedFrom returns null only when the stream is already at its end, before any
        // byte of a header.
        ServerMessageHeaderPB pb = ServerMessageHeaderPB.parseDelimitedFrom(stream);
        if (pb == null) {
            throw new EOFException("No server message header in stream.");
        }
        return pb;
    }
}
