/*
 * Packs a java.awt.Color into one integer holding alpha, red, green and blue, and rebuilds it from
 * that integer. Null maps to an unset field and reads back as null.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.ColorPB;

import java.awt.Color;

public class ColorSerializer implements ProtobufSerializable<Color, ColorPB> {
    @Override
    public ColorPB getProtoMsgInstance() {
        return ColorPB.getDefaultInstance();
    }

    @Override
    public ColorPB toProtobufMessage(Color color) throws ProtobufSerializationException {
        if (color == null) {
            return ColorPB.newBuilder().build();
        }
        // getRGB returns the packed ARGB value, so red at alpha 128 gives 0x80FF0000.
        return ColorPB.newBuilder().setRgb(color.getRGB()).build();
    }

    @Override
    public Color fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        ColorPB pb = (ColorPB) theMessage;
        if (pb.hasRgb()) {
            // The true flag makes the constructor read the top 8 bits as alpha; without it the
            // color would come back fully opaque.
            return new Color(pb.getRgb(), true);
        }
        return null;
    }
}
