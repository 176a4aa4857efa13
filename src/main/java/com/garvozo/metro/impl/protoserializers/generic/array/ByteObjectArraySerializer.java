/*
 * Converts a Byte[] to and from a ByteObjectListPB holding one BytePB per slot, so null elements
 * survive the round trip. A null slot becomes a BytePB with its value unset, and on reading
 * hasValue tells an unset entry (null) from a set one, even a set zero. A null array becomes an
 * empty list and reads back as a zero-length array.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

public class ByteObjectArraySerializer implements ProtobufSerializable<Byte[],
    GenericObjectProto.ByteObjectListPB> {

    public ByteObjectArraySerializer() {
    }

    @Override
    public GenericObjectProto.ByteObjectListPB getProtoMsgInstance() {
        return GenericObjectProto.ByteObjectListPB.getDefaultInstance();
    }

    @Override
    public GenericObjectProto.ByteObjectListPB toProtobufMessage(Byte[] theObject) throws ProtobufSerializationException {
        if (theObject == null) {
            return GenericObjectProto.ByteObjectListPB.newBuilder().build();
        } else {
            GenericObjectProto.ByteObjectListPB.Builder listPb = GenericObjectProto.ByteObjectListPB.newBuilder();
            for (Byte aByte : theObject) {
                // A fresh builder per element keeps a value from one slot out of the next.
                GenericObjectProto.BytePB.Builder builder = GenericObjectProto.BytePB.newBuilder();
                if (aByte == null) {
                    listPb.addValue(builder.build());
                } else {
                    listPb.addValue(builder.setValue(aByte).build());
                }
            }
            return listPb.build();
        }
    }

    @Override
    public Byte[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        GenericObjectProto.ByteObjectListPB pb = (GenericObjectProto.ByteObjectListPB) theMessage;
        Byte[] returnBytes = new Byte[pb.getValueCount()];
        for (int i = 0; i < returnBytes.length; i++) {
            GenericObjectProto.BytePB item = pb.getValue(i);
            if (item.hasValue()) {
                // A value written from a Byte fits in a byte, so the cast returns it unchanged,
                // e.g. -5 stays -5; a stored 300 would keep only its low 8 bits, giving 44.
                returnBytes[i] = (byte) item.getValue();
            } else {
                returnBytes[i] = null;
            }
        }
        return returnBytes;
    }
}
