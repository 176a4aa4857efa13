/*
 * Converts a ServiceResponse to a ServiceResponsePB and back, trying three encodings for the
 * result in a fixed order. First, a result with a registered Protobuf serializer is packed into an
 * Any. Failing that, a generic JSON encoder registered for the result's class produces JSON, which
 * is wrapped in a UserDefinedObject and packed through the user-defined serializer. Failing both,
 * ServiceResponseCodec encodes the whole response into the javaSerializedResult bytes. The error
 * message and exception fields are written only when the codec path was not used, because those
 * bytes already hold them. Decoding mirrors this: codec bytes take priority and are returned as
 * they are; otherwise the Any is unpacked by its type URL and the error fields are rebuilt.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.gson.JsonElement;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.MetroProtobufRegistry.GenericJsonDecoder;
import com.garvozo.metro.api.MetroProtobufRegistry.GenericJsonEncoder;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.codecs.ServiceResponseCodec;
import com.garvozo.metro.impl.protoserializers.generic.ExceptionSerializer;
import com.garvozo.metro.impl.protoserializers.generic.UserDefinedJsonSerializer;
import com.garvozo.metro.impl.protoserializers.generic.UserDefinedJsonSerializer.UserDefinedObject;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.garvozo.metro.protocolbuffers.ExceptionProto.ExceptionPB;
import com.garvozo.metro.protocolbuffers.ServiceResponseProto.ServiceResponsePB;
import com.garvozo.metro.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Holds no state besides its logger and the two helper serializers, all final and created in the
 * constructor.
 */
public class ServiceResponseSerializer implements ProtobufSerializable<ServiceResponse, ServiceResponsePB> {

    /**
     * Used only when trace is enabled, because its third placeholder renders the whole result
     * object.
     */
    private static final String TRACE_SERIALIZE_MSG = "Will use Protobuf to serialize ServiceResponse result. Result " +
            "Java class='{}'. Result Protobuf class='{}'. Result object='{}'";

    private static final String DEBUG_SERIALIZE_MSG = "Will use Protobuf to serialize ServiceResponse result. Result " +
            "Java class='{}'. Result Protobuf class='{}'";

    private static final String TRACE_DESERIALIZE_MSG = "Deserializing ServiceResponse result '{}'";

    private final Logger logger;
    /**
     * Encodes and decodes whole ServiceResponse objects for the javaSerializedResult fallback.
     */
    private final ServiceResponseCodec serviceResponseCodec;
    private final ExceptionSerializer exceptionSerializer;

    public ServiceResponseSerializer() {
        // The logger name is "serializers." plus the simple class name, which gives
        // "serializers.ServiceResponseSerializer" for this class itself.
        logger = MetroLoggers.getLogger("serializers." + getClass().getSimpleName());
        serviceResponseCodec = new ServiceResponseCodec();
        exceptionSerializer = new ExceptionSerializer();
    }

    @Override
    public ServiceResponsePB getProtoMsgInstance() {
        return ServiceResponsePB.getDefaultInstance();
    }

    @Override
    public ServiceResponsePB toProtobufMessage(ServiceResponse sr)
            throws ProtobufSerializationException {

        Object result = sr.getResult();
        // The exception is kept only for unsuccessful responses, but the message is read either
        // way, so a successful response still carries errMsg if getExceptionMessage returns one.
        Exception ex = sr.successful() ? null : sr.getException();
        String exMsg = sr.getExceptionMessage();

        ServiceResponsePB.Builder builder = ServiceResponsePB.newBuilder();
        // Set once the codec has encoded the whole response; it suppresses the separate error
        // fields written at the end.
        boolean javaSerialized = false;
        if (result != null) {
            Class resultClazz = result.getClass();
            try {
                // A SerializableNotFoundException from this block, such as when no serializer is
                // registered for resultClazz, sends the result to the JSON and codec fallbacks in
                // the catch below.
                ProtobufSerializable<Object, Message> serializer =
                        ProtobufUtil.getSerializer(Optional.of(logger), result, resultClazz);
                // Trace is tested first because it also logs the object; the debug line is used
                // only when trace is off.
                if (logger.isTraceEnabled()) {
                    logTraceMsg(resultClazz, serializer.getProtoMsgInstance().getClass().getName(), result);
                } else if (logger.isDebugEnabled()) {
                    logDebugMsg(resultClazz, serializer.getProtoMsgInstance().getClass().getName());
                }
                Message msg = serializer.toProtobufMessage(result);
                // Any.pack stores the message's type URL, which fromProtobufMessage passes to
                // getByTypeUrl to find the matching serializer.
                Any packedResult = Any.pack(msg);
                builder.setResult(packedResult);
            } catch (SerializableNotFoundException ex2) {
                // Second choice, a generic JSON encoder; false means none is registered for the
                // class or it returned null JSON.
                boolean success = userDefinedSerializer(builder, resultClazz, result);
                if (!success) {
                    // The message is formatted only when one of the two loggers can use it; it
                    // goes to the non-Protobuf log and to this logger at trace level.
                    if (ProtobufUtil.nonProtobufLoggerAtDebug() || logger.isTraceEnabled()) {
                        String logMsg = String.format("Will use non-Protobuf to serialize ServiceResponse result. " +
                                "Object class='%s. Object='%s'", StringUtils.getSourceClassName(result), result);
                        ProtobufUtil.logNonProtobufMessage(getClass().getSimpleName(), logMsg);
                        logger.trace(logMsg);
                    }
                    // Counted on every codec fallback; fromProtobufMessage increments the same
                    // counter when it reads codec bytes.
                    ProtobufUtil.incrementNonProtobufCounter();
                    // Encodes the entire response, not just the result, so the exception and
                    // message travel inside these bytes.
                    try (InputStream is = serviceResponseCodec.encode(sr)) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        IOUtils.copy(is, bos);
                        builder.setJavaSerializedResult(
                                ByteString.copyFrom(bos.toByteArray()));

                        javaSerialized = true;
                    } catch (Exception ex3) {
                        // Do not swallow this exception - things have gone really wrong
                        throw new ProtobufSerializationException(
                                String.format("ServiceResponseCodec could not serialize class '%s' and object '%s'",
                                        resultClazz, result),
                                ex3);
                    }
                }
            }
        } else {
            // no result to serialize
            if (sr.successful()) {
                logger.debug("Will use Protobuf to serialize ServiceResponse with empty result.");
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Will use Protobuf to serialize ServiceResponse with error result. " +
                                    "Exception class='{}', exception message='{}'",
                            sr.getException().getClass().getName(), sr.getExceptionMessage());
                }
            }
        }

        // we should only save the exception data if we haven't already java-serialized the whole thing
        if (!javaSerialized) {
            // Written for any non-null message, whether or not the response was successful.
            if (exMsg != null) {
                builder.setErrMsg(exMsg);
            }

            if (ex != null) {
                ExceptionPB exPB = exceptionSerializer.toProtobufMessage(ex);
                builder.setErr(exPB);
            }
        }

        return builder.build();
    }

    /**
     * Returns false without touching the builder when no generic encoder is registered under the
     * result's class name or the encoder yields null. Otherwise it packs the JSON and returns
     * true. For example, a result of class java.util.UUID is looked up under "java.util.UUID".
     */
    private boolean userDefinedSerializer(ServiceResponsePB.Builder builder, Class<?> resultClazz, Object result)
            throws ProtobufSerializationException {

        GenericJsonEncoder jsonEncoder = MetroProtobufRegistry.get().getGenericEncoder(resultClazz.getName());
        JsonElement json = null;
        if (jsonEncoder != null) {
            json = jsonEncoder.toJson(result);
        }

        if (json == null) {
            return false;
        } else {
            try {
                ProtobufSerializable<Object, Message> serializer =
                        MetroProtobufRegistry.get().getByJavaClass(UserDefinedJsonSerializer.class);
                // The class name is stored with the JSON; on decode, userDefinedResult reads it
                // back through genericEncoderId() to choose the generic decoder.
                result = new UserDefinedObject(json, resultClazz.getName());

                Message msg = serializer.toProtobufMessage(result);
                Any packedResult = Any.pack(msg);
                builder.setResult(packedResult);

                // Logged after packing, so the traced object is the UserDefinedObject wrapper, not
                // the original result.
                if (logger.isTraceEnabled()) {
                    logTraceMsg(resultClazz, serializer.getProtoMsgInstance().getClass().getName(), result);
                } else if (logger.isDebugEnabled()) {
                    logDebugMsg(resultClazz, serializer.getProtoMsgInstance().getClass().getName());
                }
            } catch (SerializableNotFoundException e) {
                // If UserDefinedJsonSerializer is not registered, serialization fails here instead
                // of falling back to the codec, because the caller falls back only on false.
                throw new ProtobufSerializationException(e);
            }
            return true;
        }
    }

    @Override
    public ServiceResponse fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The JSON rendering of the message is built only at trace level.
        if (logger.isTraceEnabled()) {
            logger.trace(TRACE_DESERIALIZE_MSG, ProtobufUtil.protobufMsgToJson(theMessage));
        }
        // Any other message type fails this cast with ClassCastException.
        ServiceResponsePB pb = (ServiceResponsePB) theMessage;
        Object result = null;
        String errMsg = null;
        // Codec bytes take priority: the decoded response is returned directly, and the result,
        // errMsg and err fields are not read.
        if (pb.hasJavaSerializedResult()) {
            ProtobufUtil.incrementNonProtobufCounter();
            if (ProtobufUtil.nonProtobufLoggerAtDebug() || logger.isDebugEnabled()) {
                String logMsg = "Will use non-Protobuf to deserialize result.";
                ProtobufUtil.logNonProtobufMessage(getClass().getSimpleName(), logMsg);
                logger.debug(logMsg);
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(
                    pb.getJavaSerializedResult().toByteArray());

            try {
                return (ServiceResponse) serviceResponseCodec.decode(bis);
            } catch (Exception ex) {
                throw new ProtobufDeserializationException(ex);
            }
        } else {
            if (pb.hasResult()) {
                try {
                    Any anyResult = pb.getResult();
                    // The type URL written by Any.pack selects the serializer, and the class of
                    // its default instance tells unpack which message type to parse.
                    ProtobufSerializable<?, ?> serializer =
                            MetroProtobufRegistry.get().getByTypeUrl(anyResult.getTypeUrl());
                    Message unpacked = anyResult.unpack(serializer.getProtoMsgInstance().getClass());
                    result = serializer.fromProtobufMessage(unpacked);
                    // JSON-wrapped results are turned back into the original object by the generic
                    // decoder; if none is registered, the SerializableNotFoundException is wrapped
                    // just below.
                    if (result instanceof UserDefinedObject udo) {
                        result = userDefinedResult(udo);
                    }
                } catch (SerializableNotFoundException | InvalidProtocolBufferException ex) {
                    String exMsg = String.format("Exception thrown when deserializing ServiceResponse: Message='%s'",
                            ProtobufUtil.protobufMsgToJson(pb));
                    throw new ProtobufDeserializationException(exMsg, ex);
                }
            }
        }
        if (pb.hasErrMsg()) {
            errMsg = pb.getErrMsg();
        }
        // Absent fields leave errMsg and exception null, so a message carrying only a result
        // yields a response with no error.
        Exception exception = null;
        if (pb.hasErr()) {
            ExceptionPB exPB = pb.getErr();
            Throwable throwable = exceptionSerializer.fromProtobufMessage(exPB);
            // ServiceResponse takes an Exception, so an Error or other Throwable is wrapped with a
            // label; for example, a decoded StackOverflowError becomes new
            // Exception("java.lang.Error thrown", cause).
            if (throwable instanceof Exception ex) {
                exception = ex;
            } else {
                String message = throwable instanceof Error
                        ? "java.lang.Error thrown"
                        : "java.lang.Throwable thrown";
                exception = new Exception(message, throwable);
            }
        }

        return new ServiceResponse(result, errMsg, exception);
    }

    /**
     * Decodes a UserDefinedObject with the generic JSON decoder registered under its encoder id.
     *
     * @param udo the UserDefinedObject
     * @return deserialized result
     * @throws SerializableNotFoundException if no decoder is registered for the id
     */
    private Object userDefinedResult(UserDefinedObject udo) throws SerializableNotFoundException {
        // check for json codecs
        GenericJsonDecoder decoder = MetroProtobufRegistry.get().getGenericDecoder(udo.genericEncoderId());
        // A result that was encoded with a generic encoder fails here when no decoder is
        // registered under the same id on the decoding side.
        if (decoder == null) {
            throw new SerializableNotFoundException(
                    "Could not find decoder for UserDefinedObject with id '%s'".formatted(udo.genericEncoderId()));
        }
        return decoder.fromJson(udo.jsonElement());
    }

    private void logTraceMsg(Class<?> resultClazz, String serializerClassName, Object result) {
        logger.trace(TRACE_SERIALIZE_MSG, StringUtils.getSourceClassName(resultClazz), serializerClassName, result);
    }

    private void logDebugMsg(Class<?> resultClazz, String serializerClassName) {
        logger.debug(DEBUG_SERIALIZE_MSG, StringUtils.getSourceClassName(resultClazz), serializerClassName);
    }
}
