/*
 * Converts file-stream-aware objects to and from a FileStreamAwarePB message that carries one of
 * three payloads: a simple stream-aware object, a partial file-stream invocation, or a file-stream
 * invocation. For the two invocation kinds, the shared service-invocation fields are handled by
 * one static ServiceInvocationSerializer. This class then adds the file path and the index of the
 * argument named by the method's stream annotation. The partial kind also carries a file UUID and
 * a start byte. Decoding rebuilds each invocation from the decoded service invocation and sets the
 * argument index from the message.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.codecs.FileStreamAwareObject;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.codecs.SimpleStreamAwareObject;
import com.garvozo.metro.impl.services.FileStreamInvocation;
import com.garvozo.metro.impl.services.PartialFileStreamInvocation;
import com.garvozo.metro.impl.services.ServiceInvocation;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.PartialFileStream;
import com.garvozo.metro.protocolbuffers.FileStreamAwareProto;
import com.garvozo.metro.protocolbuffers.ServiceInvocationProto;

import java.lang.annotation.Annotation;

import org.slf4j.Logger;

public class FileStreamAwareSerializer implements ProtobufSerializable<FileStreamAwareObject, FileStreamAwareProto.FileStreamAwarePB> {

    /**
     * One static instance is shared by every serializer of this class and does the common
     * service-invocation encoding and decoding for both invocation kinds.
     */
    private static final ServiceInvocationSerializer siSerializer = new ServiceInvocationSerializer();

    private final Logger logger = MetroLoggers.getLogger("serializers." + getClass().getSimpleName());

    public FileStreamAwareSerializer() {
    }

    @Override
    public FileStreamAwareProto.FileStreamAwarePB getProtoMsgInstance() {
        return FileStreamAwareProto.FileStreamAwarePB.getDefaultInstance();
    }

    @Override
    public FileStreamAwareProto.FileStreamAwarePB toProtobufMessage(FileStreamAwareObject fso) throws ProtobufSerializationException {
        var builder = FileStreamAwareProto.FileStreamAwarePB.newBuilder();
        // The partial invocation type is tested before the plain file-stream type, so an object
        // that is an instance of both is encoded with the partial payload and its UUID and start
        // byte.
        if (fso instanceof SimpleStreamAwareObject sso) {
            // The guard keeps the string formatting from running when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Protobuf serializing SimpleStreamAwareObject '%s'".formatted(sso));
            }
            builder.setSimpleStreamAwarePB(FileStreamAwareProto.SimpleStreamAwarePB.newBuilder()
                    .setFilePath(sso.getFilePath())
                    .setDownloadId(sso.getDownloadId())
                    .setFileName(sso.getFileName())
                    .build());
        } else if (fso instanceof PartialFileStreamInvocation pfsi) {
            if (logger.isDebugEnabled()) {
                logger.debug("Protobuf serializing PartialFileStreamInvocation '%s'".formatted(pfsi));
            }
            ServiceInvocationProto.ServiceInvocationPB siPB = siSerializer.toProtobufMessage(pfsi);
            // The index is read from the invocation's annotations and written to the message, so
            // the receiver learns which argument holds the file path without reading annotations
            // itself.
            int filePathArgIdx = getPartialFileStreamAnnotationIdx(pfsi);
            // A negative value aborts serialization. It arises as -1 when no matching annotation
            // is present, or when the annotation's filePathField is itself negative.
            if (filePathArgIdx < 0) {
                throw new ProtobufSerializationException("No @PartialFileStream annotation found in PartialFileStreamInvocation call, or annotation did not set the 'filePathField'");
            }
            builder.setPartialFileStreamInvocationPB(FileStreamAwareProto.PartialFileStreamInvocationPB.newBuilder()
                    .setFilePath(pfsi.getFilePath())
                    .setAnnotationParamIdx(filePathArgIdx)
                    .setServiceInvocationPB(siPB)
                    .setFileUuid(pfsi.getFileUuid())
                    .setStartByte(pfsi.getStartByte())
                    .build());
        } else if (fso instanceof FileStreamInvocation fsi) {
            if (logger.isDebugEnabled()) {
                logger.debug("Protobuf serializing FileStreamInvocation '%s'".formatted(fsi));
            }
            ServiceInvocationProto.ServiceInvocationPB siPB = siSerializer.toProtobufMessage(fsi);
            int filePathArgIdx = getFileStreamAnnotationIdx(fsi);
            if (filePathArgIdx < 0) {
                throw new ProtobufSerializationException("No @FileStream annotation found in FileStreamInvocation call, or annotation did not set the 'filePathField'");
            }
            builder.setFileStreamInvocationPB(FileStreamAwareProto.FileStreamInvocationPB.newBuilder()
                    .setFilePath(fsi.getFilePath())
                    .setAnnotationParamIdx(filePathArgIdx)
                    .setServiceInvocationPB(siPB)
                    .build());
        } else {
            // Any other implementation is rejected. A null argument fails no instanceof test and
            // reaches this line, where getClass() throws a NullPointerException.
            throw new ProtobufSerializationException("No Protobuf implementation found for class '%s'".formatted(fso.getClass().getName()));
        }

        return builder.build();
    }

    @Override
    public FileStreamAwareObject fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        FileStreamAwareObject obj;
        // The cast throws ClassCastException if any other message type is passed in.
        FileStreamAwareProto.FileStreamAwarePB pb = (FileStreamAwareProto.FileStreamAwarePB) theMessage;
        // Payloads are tested in this order, and the first one present decides the result.
        if (pb.hasSimpleStreamAwarePB()) {
            var ssoPb = pb.getSimpleStreamAwarePB();
            obj = new SimpleStreamAwareObject(ssoPb.getFilePath(), ssoPb.getDownloadId(), ssoPb.getFileName());
        } else if (pb.hasPartialFileStreamInvocationPB()) {
            var pfPb = pb.getPartialFileStreamInvocationPB();
            ServiceInvocationProto.ServiceInvocationPB siPB = pfPb.getServiceInvocationPB();
            ServiceInvocation si = siSerializer.fromProtobufMessage(siPB);
            // The partial invocation is rebuilt from the decoded service id, version, method name,
            // argument types and arguments. The UUID, start byte and argument index are then
            // restored through setters.
            PartialFileStreamInvocation pfsi = new PartialFileStreamInvocation(si.getServiceId(), si.getVersion(), si.getMethodName(), si.getArgTypes(), si.getArguments(), pfPb.getFilePath());
            pfsi.setFileUuid(pfPb.getFileUuid());
            pfsi.setStartByte(pfPb.getStartByte());
            pfsi.setFilePathArgIndex(pfPb.getAnnotationParamIdx());
            obj = pfsi;
        } else if (pb.hasFileStreamInvocationPB()) {
            var filePB = pb.getFileStreamInvocationPB();
            ServiceInvocationProto.ServiceInvocationPB siPB = filePB.getServiceInvocationPB();
            ServiceInvocation si = siSerializer.fromProtobufMessage(siPB);
            FileStreamInvocation fsi = new FileStreamInvocation(si.getServiceId(), si.getVersion(), si.getMethodName(), si.getArgTypes(), si.getArguments(), filePB.getFilePath());
            fsi.setFilePathArgIndex(filePB.getAnnotationParamIdx());
            obj = fsi;
        } else {
            // A message with none of the three payloads, such as the default instance, ends here.
            // Its JSON form is included in the exception text.
            throw new ProtobufDeserializationException("No matching Protobuf class found. Received PB object='%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
        }
        return obj;
    }

    private int getFileStreamAnnotationIdx(FileStreamInvocation fsi) {
        int idx = -1;
        Annotation[] annotations = fsi.getAnnotations();
        for (var annotation : annotations) {
            if (annotation instanceof FileStream fs) {
                idx = fs.filePathField();
                break;
            }
        }
        return idx;
    }

    private int getPartialFileStreamAnnotationIdx(PartialFileStreamInvocation pfsi) {
        int idx = -1;
        Annotation[] annotations = pfsi.getAnnotations();
        for (var annotation : annotations) {
            if (annotation instanceof PartialFileStream fs) {
                idx = fs.filePathField();
                break;
            }
        }
        return idx;
    }

}
