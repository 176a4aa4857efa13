package com.garvozo.metro.api.codecs;

import com.garvozo.metro.api.InputStreamProvider;
import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.impl.codecs.FileStreamCodec;
import com.garvozo.metro.impl.codecs.JavaSerializationCodec;
import com.garvozo.metro.impl.codecs.PartialFileStreamCodec;
import com.garvozo.metro.impl.codecs.ServiceResponseCodec;
import com.garvozo.metro.impl.services.PartialFileStreamInvocation;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The codecs known by id, and the choice of codec for a piece of data. The built-in codecs are
 * registered when the factory is first used.
 */
public class MessageCodecFactory {
    /**
     * Created eagerly, so the built-in codecs are in place before get returns.
     */
    private static final MessageCodecFactory INSTANCE = new MessageCodecFactory();

    /**
     * A concurrent map, since register may run while other threads look codecs up.
     */
    private final Map<String, MessageCodec> codecs = new ConcurrentHashMap<>();

    private MessageCodecFactory() {
        register(new JavaSerializationCodec());
        register(new FileStreamCodec());
        register(new PartialFileStreamCodec());
        register(new ServiceResponseCodec());
    }

    public static MessageCodecFactory get() {
        return INSTANCE;
    }

    /**
     * Adds a codec, e.g. the AbstractStreamCodec that a CodecAwareObject names, replacing any with
     * the same id.
     */
    public void register(MessageCodec codec) {
        // A codec registered under a built-in id replaces that built-in for every later lookup.
        codecs.put(codec.getId(), codec);
    }

    /**
     * Null when no codec has the id.
     */
    public MessageCodec getCodec(String id) {
        return codecs.get(id);
    }

    /**
     * The codec a CodecAwareObject names; for file streams the partial or the whole file codec;
     * Java serialization for anything else, null included.
     */
    public MessageCodec getCodecFor(Object data) {
        // The order of these checks sets precedence: an object that names a codec uses it even if
        // it is also a file stream, and partial file streams are tested before whole ones.
        if (data instanceof CodecAwareObject cao) {
            // Null when the named codec is not registered; there is no fallback to Java
            // serialization.
            return getCodec(cao.getCodecId());
        } else if (data instanceof PartialFileStreamInvocation) {
            return getCodec(PartialFileStreamCodec.ID);
        } else if (data instanceof FileStreamAwareObject) {
            return getCodec(FileStreamCodec.ID);
        }
        return getCodec(JavaSerializationCodec.ID);
    }

    public CodecEncoder getCodecEncoderFor(Object data) {
        return getCodecEncoderFor(data, false);
    }

    /**
     * With protobufStream, the encoder writes the protobuf stream form where the codec has one.
     */
    public CodecEncoder getCodecEncoderFor(Object data, boolean protobufStream) {
        return new CodecEncoder(getCodecFor(data), data, protobufStream);
    }

    /**
     * Encodes one piece of data with its codec each time a stream is asked for.
     */
    public static class CodecEncoder implements InputStreamProvider {
        private final MessageCodec codec;
        private final Object data;
        private final boolean protobufStream;

        private CodecEncoder(MessageCodec codec, Object data, boolean protobufStream) {
            this.codec = codec;
            this.data = data;
            this.protobufStream = protobufStream;
        }

        public String getId() {
            return codec.getId();
        }

        public boolean isDirectToBytesAvailable() {
            return codec instanceof CodecDirectToBytes;
        }

        @Override
        public InputStream createStream() throws Exception {
            // A codec without a protobuf stream form falls through to its plain encoding.
            if (protobufStream) {
                if (codec instanceof FileStreamCodec fsc) {
                    return fsc.protobufEncode(data);
                } else if (codec instanceof ServiceResponseCodec src) {
                    return src.protobufEncodeStream(data);
                } else if (codec instanceof AbstractStreamCodec<?> asc) {
                    return asc.encodeWithProtobuf(data);
                }
            }
            // Each call encodes data again, so every stream asked for starts from the beginning.
            return codec.encode(data);
        }
    }
}
