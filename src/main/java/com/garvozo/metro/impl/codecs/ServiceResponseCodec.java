/*
 * Writes a ServiceResponse as a 5-byte header, then an envelope, then the result encoded by the
 * codec the envelope names. The header is a flag byte followed by a 4-byte envelope length. encode
 * writes flag 0 with a "_js_"-encoded envelope that also carries the error message and exception.
 * protobufEncodeStream writes flag 1 with a protobuf envelope that holds only the codec id. decode
 * picks the path from the flag's lowest bit, so both formats come back through one method. Both
 * sides look up the payload codec by id through MessageCodecFactory, so sender and receiver must
 * know the same ids.
 */
package com.garvozo.metro.impl.codecs;

import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.codecs.AbstractStreamCodec;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.garvozo.metro.protocolbuffers.ServiceResponseProto;
import com.garvozo.metro.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.Serializable;

/**
 * Responsible for handling the serialization/deserialization of ServiceResponse objects.
 */
public class ServiceResponseCodec implements MessageCodec {

    public static final String ID = "_svcres_";

    /**
     * bodyCodec is the payload codec id, and err is left null for successful responses.
     */
    protected static class ServiceResponseEnvelop implements Serializable {

        String bodyCodec;
        String errMsg;
        Exception err;

        public ServiceResponseEnvelop(String codec, String errMsg, Exception err) {
            this.bodyCodec = codec;
            this.errMsg = errMsg;
            this.err = err;
        }

    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public InputStream encode(Object data) throws Exception {
        ServiceResponse sr = (ServiceResponse) data;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // the envelope is encoded with the "_js_" codec
        MessageCodec js = MessageCodecFactory.get().getCodec("_js_");
        // resolve the payload codec ahead of time.
        MessageCodec dataCodec = MessageCodecFactory.get().getCodecFor(sr.getResult());

        if (MetroLoggers.TRANSPORT_ENCODING_LOGGER.isDebugEnabled()) {
            MetroLoggers.TRANSPORT_ENCODING_LOGGER.debug(String.format("Using codec '%s' to encode " +
                    "service response object '%s'", dataCodec.getId(), sr.getResult()));
        }

        // 1. set the bodyType onto the Service Response Envelop - tells the receiver of the payload how to
        //    deserialize the messages.
        ServiceResponseEnvelop env = new ServiceResponseEnvelop(dataCodec.getId(),
                sr.getExceptionMessage(), (sr.successful()) ? null : sr.getException());
        // The envelope is fully buffered first so its byte length is known before the header is
        // written.
        IOUtils.copy(js.encode(env), bos);

        byte[] srBytes = bos.toByteArray();
        // 2. write the number of bytes of the ServiceResponseEnvelop after the leading flag byte
        byte[] toWrite = new byte[srBytes.length + 5];
        // Writes the length into bytes 1 to 4. Byte 0 stays 0 from array creation, which selects
        // the envelope path in decode. For example, a 120-byte envelope gives a 125-byte array.
        IOUtils.writeInt(srBytes.length, toWrite, 1);

        // 3. append the envelope bytes
        System.arraycopy(srBytes, 0, toWrite, 5, srBytes.length);

        // 4. prepare the data as an input stream.
        InputStream osIs = new SequenceInputStream(new ByteArrayInputStream(toWrite), dataCodec.encode(sr.getResult()));
        // The payload is not length-prefixed; it simply runs from after the envelope to the end of
        // the stream.
        return osIs;
    }


    @Override
    public Object decode(InputStream inputStream) throws Exception {
        // the lowest bit of the first byte flags a protobuf-encoded response
        int firstByte = inputStream.read() & 0x01;
        // Only the lowest bit counts, so any odd flag byte selects the protobuf path and any even
        // byte the envelope path.
        if (firstByte == 1) {
            return protobufDecodeStreamResult(inputStream);
        }

        // 1. read the size of the ServiceResponseEnvelop
        int len = IOUtils.readInt(inputStream);

        // 2. read the ServiceResponseEnvelop from the stream
        byte[] respObjBytes = new byte[len];
        // readFully is used because a single read may return fewer than len bytes.
        IOUtils.readFully(inputStream, respObjBytes, 0, len);

        // 3. create the ServiceResponseEnvelop that tells the receiver where to pull off the data stream
        MessageCodec js = MessageCodecFactory.get().getCodec("_js_");
        ServiceResponseEnvelop resp = (ServiceResponseEnvelop) js.decode(new ByteArrayInputStream(respObjBytes));

        if (MetroLoggers.TRANSPORT_ENCODING_LOGGER.isDebugEnabled()) {
            MetroLoggers.TRANSPORT_ENCODING_LOGGER.debug(String.format("Using codec '%s' to decode " +
                    "service response ", resp.bodyCodec));
        }

        // The rest of the stream after the envelope is the payload, decoded by the codec named in
        // the envelope.
        MessageCodec payloadCodec = MessageCodecFactory.get().getCodec(resp.bodyCodec);

        return new ServiceResponse(payloadCodec.decode(inputStream), resp.errMsg, resp.err);
    }

    /**
     * Accepts only results whose codec is an AbstractStreamCodec and throws
     * UnsupportedOperationException otherwise. The payload is written with encodeWithProtobuf.
     */
    public InputStream protobufEncodeStream(Object data) throws Exception {
        ServiceResponse sr = (ServiceResponse) data;

        MessageCodec dataCodec = MessageCodecFactory.get().getCodecFor(sr.getResult());

        if (!(dataCodec instanceof AbstractStreamCodec)) {
            throw new UnsupportedOperationException("The codec '%s' is not an instance of AbstractStreamCodec".formatted(dataCodec.getId()));
        }

        AbstractStreamCodec<?> streamCodec = (AbstractStreamCodec<?>) dataCodec;

        if (MetroLoggers.TRANSPORT_ENCODING_LOGGER.isDebugEnabled()) {
            MetroLoggers.TRANSPORT_ENCODING_LOGGER.debug(String.format("Using codec '%s' to encode " +
                    "service response object '%s'", streamCodec.getId(), sr.getResult()));
        }

        ServiceResponseProto.ServiceResponsePB pb = ServiceResponseProto.ServiceResponsePB.newBuilder()
                .setServiceResponseCodec(streamCodec.getId())
                // TODO Handle exceptions
                .build();

        byte[] pbBytes = pb.toByteArray();

        byte[] partialMsg = new byte[pbBytes.length + 5];

        // Flag byte 1 routes decode to protobufDecodeStreamResult.
        partialMsg[0] = 1;
        IOUtils.writeInt(pbBytes.length, partialMsg, 1);

        System.arraycopy(pbBytes, 0, partialMsg, 5, pbBytes.length);

        return new SequenceInputStream(new ByteArrayInputStream(partialMsg),
                streamCodec.encodeWithProtobuf(sr.getResult()));
    }

    /**
     * decode has already consumed the flag byte, so the stream starts at the 4-byte length.
     */
    private ServiceResponse protobufDecodeStreamResult(InputStream inputStream) throws Exception {
        int len = IOUtils.readInt(inputStream);

        byte[] respObjBytes = new byte[len];
        IOUtils.readFully(inputStream, respObjBytes, 0, len);

        ServiceResponseProto.ServiceResponsePB pb = ServiceResponseProto.ServiceResponsePB.parseFrom(respObjBytes);

        // A missing codec id is fatal, and the whole message is logged as JSON in the exception
        // text.
        if (!pb.hasServiceResponseCodec()) {
            throw new IOException(String.format("Protobuf service response did not set the serviceResponseCodec " +
                    "field. Service response='%s'", ProtobufUtil.protobufMsgToJson(pb)));
        }

        String serviceCodec = pb.getServiceResponseCodec();
        MessageCodec payloadCodec = MessageCodecFactory.get().getCodec(serviceCodec);

        // The protobuf envelope carries no error data, so the message and exception are always
        // null here.
        return new ServiceResponse(payloadCodec.decode(inputStream), null, null);
    }
}
