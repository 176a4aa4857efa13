package com.garvozo.metro.common;

import com.garvozo.metro.impl.protoserializers.ServerMessageHeaderSerializer;
import com.garvozo.metro.impl.transport.ProtoDirectMsg;
import com.garvozo.metro.protocolbuffers.ServerMsgHeaderProto;
import com.garvozo.metro.protocolbuffers.ServerMsgProto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jspecify.annotations.Nullable;

/**
 * Holds either a decoded protobuf message with its header (direct), a header plus the unread rest
 * of a stream (streaming), or only a raw stream.
 */
public class TransportMessage {

    /* This serializer is needed when we have to decode the header into the protobuf version. */
    private static final ServerMessageHeaderSerializer smHeaderSerializer = new ServerMessageHeaderSerializer();

    /* This contains the protobuf version of the header. This is used to extract information about the header. */
    private ServerMsgHeaderProto.ServerMessageHeaderPB pbHeader;

    /* Contains a stream relating to either a streamed data or a generic inputStream */
    private @Nullable InputStream stream;

    /* A ServerMessagePB relating to a direct message */
    private ServerMsgProto.@Nullable ServerMessagePB pbDirectMsg;

    /**
     * Used to create a message from a provided stream.
     * */
    public TransportMessage(@Nullable InputStream stream) {
        this.stream = stream;
    }

    /**
     * Constructor with a ProtoDirectMsg. This is used when we encounter a PB direct message.*/
    public TransportMessage(ProtoDirectMsg protobufMsg) {
        this.pbHeader = protobufMsg.headerPb();
        this.pbDirectMsg = protobufMsg.message();
    }

    public TransportMessage(ServerMsgHeaderProto.ServerMessageHeaderPB pbHeader, @Nullable InputStream inputStream) {
        this.pbHeader = pbHeader;
        this.stream = inputStream;
    }

    public static TransportMessage createFrom(InputStream stream) {
        return new TransportMessage(stream);
    }

    public static TransportMessage createFrom(ProtoDirectMsg protobufMsg) {
        return new TransportMessage(protobufMsg);
    }

    public static TransportMessage createFrom(ServerMsgHeaderProto.ServerMessageHeaderPB pb, InputStream inputStream) {
        return new TransportMessage(pb, inputStream);
    }

    /**
     * Decodes the protobuf header from the incoming stream. If the header marks the message as streamed, it returns a
     * streaming TransportMessage holding the header and the rest of the stream. Otherwise, it decodes the whole
     * (optionally gzipped) message and returns a direct protobuf TransportMessage. */
    public static TransportMessage createProtobufFromStream(InputStream stream) throws IOException {
        /* Need to decode the header initially. */
        ServerMsgHeaderProto.ServerMessageHeaderPB updatedHeaderPB = smHeaderSerializer.decode(stream);

        // A missing "_protostream_" header counts as false; only the text "true", in any letter
        // case, turns streaming on.
        boolean isStream = Boolean.parseBoolean(updatedHeaderPB.getHeadersValuesMap().getOrDefault("_protostream_", "false"));


        if (isStream) {
            // The stream sits just past the header, so the body is left unread for the consumer.
            return TransportMessage.createFrom(updatedHeaderPB, stream);

        } else {
            boolean useGzip = Boolean.parseBoolean(updatedHeaderPB.getHeadersValuesMap().getOrDefault("_pb_gzip_", "false"));

            ServerMsgProto.ServerMessagePB msgPB;
            if (useGzip) {
                // The whole decompressed body is buffered in memory before parsing.
                GZIPInputStream gzIn = new GZIPInputStream(stream);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                gzIn.transferTo(bout);
                byte[] protoBytes = bout.toByteArray();
                msgPB = ServerMsgProto.ServerMessagePB.parseFrom(protoBytes);
            } else {
                // parseFrom reads the stream to its end, so nothing after the message can be read
                // from it.
                msgPB = ServerMsgProto.ServerMessagePB.parseFrom(stream);
            }

            return TransportMessage.createFrom(new ProtoDirectMsg(updatedHeaderPB, msgPB));
        }
    }

    public boolean isProtobufMsg() {
        return isProtobufDirectMessage() || isProtobufStreamingMessage();
    }

    public boolean isProtobufDirectMessage() {
        return pbDirectMsg != null;
    }

    public boolean isProtobufStreamingMessage() {
        // A message built from a stream alone has no header, so it counts as neither kind of
        // protobuf message.
        return pbHeader != null && stream != null;
    }

    /**
     * Check if the TransportMessage is a protobuf direct message. If so, it converts the pbDirectMsg to a stream and
     * returns it. Otherwise the held stream is returned. */
    public InputStream getStream() throws IOException {
        // Direct messages are serialized again on every call, and only the body is written, not
        // the header.
        if (isProtobufDirectMessage()) {
            /* For protobuf direct messages, we must pull out the pbDirectMsg and convert
             * it back into a stream first. */
            boolean useGzip = Boolean.parseBoolean(pbHeader.getHeadersValuesMap().getOrDefault("_pb_gzip_", "false"));
            if (useGzip) {
                /* Gzip the entire protobuf direct message. */
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // Closing the gzip stream writes its trailer, which must happen before bout is
                // read.
                try (GZIPOutputStream gz = new GZIPOutputStream(bout)) {
                    gz.write(pbDirectMsg.toByteArray());
                }
                return new ByteArrayInputStream(bout.toByteArray());
            } else {
                return new ByteArrayInputStream(pbDirectMsg.toByteArray());
            }
        } else {
            /* This is a stream. Just return the stream*/
            return stream;
        }
    }

    public ProtoDirectMsg getProtobufMsg() {
        // For anything but a direct message, the message part is null, and for a stream-only
        // message the header is null too.
        return new ProtoDirectMsg(pbHeader, pbDirectMsg);
    }

    public ServerMsgHeaderProto.@Nullable ServerMessageHeaderPB getServerMessageHeaderPB() {
        return pbHeader;
    }
}
