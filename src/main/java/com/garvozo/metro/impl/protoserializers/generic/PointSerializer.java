/*
 * Copies the int x and y coordinates of an AWT Point into a PointPB and builds a new Point from
 * them on the way back.
 */
package com.garvozo.metro.impl.protoserializers.generic;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;
import com.garvozo.metro.protocolbuffers.GenericObjectProto.PointPB;

import java.awt.Point;

/** There should be no nulls accepted nor returned. */
public class PointSerializer implements ProtobufSerializable<Point, GenericObjectProto.PointPB> {

  @Override
  public PointPB getProtoMsgInstance() {
    return GenericObjectProto.PointPB.getDefaultInstance();
  }

  @Override
  public PointPB toProtobufMessage(Point thePoint) throws ProtobufSerializationException {
    // For example, new Point(3, 4) becomes a message with x=3 and y=4. A null point fails with
    // NullPointerException on the field access.
    return PointPB.newBuilder()
        .setX(thePoint.x)
        .setY(thePoint.y)
        .build();
  }

  @Override
  public Point fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
    PointPB pb = (PointPB) theMessage;
    // The cast throws ClassCastException for any other message type. A message with unset fields
    // yields Point(0, 0).
    return new Point(pb.getX(), pb.getY());
  }

}
