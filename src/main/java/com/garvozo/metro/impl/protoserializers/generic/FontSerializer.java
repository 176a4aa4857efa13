/*
 * Describes a java.awt.Font by its name, style bits and integer point size, and builds a new Font
 * from those three values on read. A message without a name counts as absent and yields null,
 * which is also what a null font produces on write.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.FontPB;

import java.awt.Font;

public class FontSerializer implements ProtobufSerializable<Font, FontPB> {
    @Override
    public FontPB getProtoMsgInstance() {
        return FontPB.getDefaultInstance();
    }

    @Override
    public FontPB toProtobufMessage(Font theFont) throws ProtobufSerializationException {
        if (theFont == null) {
            return FontPB.newBuilder().build();
        }

        return FontPB.newBuilder()
                .setName(theFont.getName())
                .setStyle(theFont.getStyle())
                .setSize(theFont.getSize())
                .build();
    }

    @Override
    public Font fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        FontPB pb = (FontPB) theMessage;
        // Only the name decides presence; style and size are read whether or not they were set.
        if (pb.hasName()) {
            return new Font(pb.getName(), pb.getStyle(), pb.getSize());
        }
        return null;
    }
}
