/*
 * Converts a Date[] to and from a DateListPB with one DatePB per slot. Writing hands each element
 * to a DateSerializer, while reading does not use it: each DatePB's value is passed to new
 * Date(long) as milliseconds since the epoch, and an entry with no value becomes null. A null
 * array is written as an empty list and reads back as a zero-length array.
 */
package com.garvozo.metro.impl.protoserializers.generic.array;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.generic.DateSerializer;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateObjectArraySerializer implements ProtobufSerializable<Date[],
    GenericObjectProto.DateListPB> {

    /**
     * Used only on the write path.
     */
    private final DateSerializer dateSerializer;

    public DateObjectArraySerializer() {
        this.dateSerializer = new DateSerializer();
    }

    @Override
    public GenericObjectProto.DateListPB getProtoMsgInstance() {
        return GenericObjectProto.DateListPB.getDefaultInstance();
    }


    @Override
    public GenericObjectProto.DateListPB toProtobufMessage(Date[] dateArr) throws ProtobufSerializationException {
        if (dateArr == null) {
            return GenericObjectProto.DateListPB.newBuilder().build();
        }
        List<GenericObjectProto.DatePB> items = new ArrayList<>(dateArr.length);
        for (Date date : dateArr) {
            items.add(this.dateSerializer.toProtobufMessage(date));
        }
        return GenericObjectProto.DateListPB.newBuilder().addAllValues(items).build();
    }

    @Override
    public Date[] fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        GenericObjectProto.DateListPB pb = (GenericObjectProto.DateListPB) theMessage;
        List<GenericObjectProto.DatePB> datePBList = pb.getValuesList();
        Date[] dateArr = new Date[datePBList.size()];
        for (int i = 0; i < datePBList.size(); i++) {
            // hasValue separates an unset entry from a set value of 0, which would otherwise read
            // as the epoch instant rather than null.
            if (datePBList.get(i).hasValue()) {
                dateArr[i] = new Date(datePBList.get(i).getValue());
            } else {
                dateArr[i] = null;
            }
        }
        return dateArr;
    }
}
