/*
 * Carries a ServiceState enum across Protobuf as a plain integer, its ordinal, and maps it back by
 * indexing the enum's values array.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.protocolbuffers.ServiceStateProto.ServiceStatePB;

public class ServiceStateSerializer implements ProtobufSerializable<ServiceState, ServiceStatePB> {
    @Override
    public ServiceStatePB getProtoMsgInstance() {
        return ServiceStatePB.getDefaultInstance();
    }

    @Override
    public ServiceStatePB toProtobufMessage(ServiceState serviceState)
            throws ProtobufSerializationException {
        // the enum is carried by its ordinal
        return ServiceStatePB.newBuilder()
                .setServiceStateValue(serviceState.ordinal())
                .build();
    }

    @Override
    public ServiceState fromProtobufMessage(Message theMessage)
            throws ProtobufDeserializationException {
        ServiceStatePB pb = (ServiceStatePB) theMessage;
        // The mapping depends on declaration order: reordering ServiceState constants changes what
        // each number means. A value outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException; with three constants, for example, 3 fails.
        return ServiceState.values()[pb.getServiceStateValue()];
    }
}
