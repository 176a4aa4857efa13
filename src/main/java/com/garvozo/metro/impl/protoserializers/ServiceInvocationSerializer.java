/*
 * Encodes a service call as two parallel lists, built by AnyArgSerializeBuilder from the
 * invocation's declared argument types: the argument class names, and the arguments packed in Any.
 * Decoding rebuilds both lists with AnyArgDeserializeBuilder and passes them as arrays to the
 * ServiceInvocation constructor. ServerMessageSerializer keeps one static instance and uses it for
 * any ServiceInvocation source or ServiceInvocationPB payload.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.services.ServiceInvocation;
import com.garvozo.metro.protocolbuffers.ServiceInvocationProto.ServiceInvocationPB;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Carries the service id, version, method name, argument class names and arguments of a ServiceInvocation. The
 * annotations do not travel; the result is always a plain ServiceInvocation.
 */
public class ServiceInvocationSerializer implements ProtobufSerializable<ServiceInvocation, ServiceInvocationPB> {

    private final Logger logger = MetroLoggers.getLogger("serializers." + getClass().getSimpleName());

    @Override
    public ServiceInvocationPB getProtoMsgInstance() {
        return ServiceInvocationPB.getDefaultInstance();
    }

    /**
     * A ProtobufSerializationException thrown here, for instance by the argument builder, makes
     * ServerMessageSerializer try the header's codec instead.
     */
    @Override
    public ServiceInvocationPB toProtobufMessage(ServiceInvocation si) throws ProtobufSerializationException {
        // A proxied call of a method without parameters has null arguments.
        AnyArgSerializeBuilder args = AnyArgSerializeBuilder.newBuilder(logger)
                .classes(Arrays.asList(si.getArgTypes()))
                .args(si.getArguments() == null ? null : Arrays.asList(si.getArguments()))
                .diagnosticInfo(si.toString())
                .build();
        // The argument classes travel as strings; the decoding side resolves them back to classes
        // through the deserialize builder.
        return ServiceInvocationPB.newBuilder()
                .setServiceId(si.getServiceId())
                .setVersion(si.getVersion())
                .setMethodName(si.getMethodName())
                .addAllArgClasses(args.getStringifiedArgClasses())
                .addAllArgs(args.getAnyArgs())
                .build();
    }

    @Override
    public ServiceInvocation fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        ServiceInvocationPB pb = (ServiceInvocationPB) theMessage;
        AnyArgDeserializeBuilder args = AnyArgDeserializeBuilder.newBuilder(logger)
                .stringifiedArgClasses(pb.getArgClassesList())
                .anyArgs(pb.getArgsList())
                .build();
        // The lists become the class and argument arrays the constructor takes, kept in the order
        // the builder returned them.
        return new ServiceInvocation(pb.getServiceId(), pb.getVersion(), pb.getMethodName(),
                args.getArgClasses().toArray(new Class<?>[0]), args.getArgs().toArray());
    }
}
