/*
 * Carries one message between servers as a header plus a payload. The header is Java-serialized
 * and framed as a 4-byte type, a 4-byte size and the serialized bytes. On the receiving side,
 * decode reads that frame back from the front of the incoming stream and leaves the stream
 * positioned at the payload. The payload is reached through an InputStreamProvider that opens a
 * stream on demand, or held as an already-encoded source object. getSendStream joins the framed
 * header and the payload stream into the single stream that is sent. Proxying copies every header
 * into a new header and increments the proxy depth by one.
 */
package com.garvozo.metro.impl.transport;

import com.garvozo.ignition.common.util.SaferObjectInputStream;
import com.garvozo.metro.api.CallableEntityUtils;
import com.garvozo.metro.api.InputStreamProvider;
import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.common.TransportMessage;
import com.garvozo.metro.utils.IOUtils;
import com.garvozo.metro.utils.SerializationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Server Message format, as follows:
 *
 * Server Message [Header Type] [Header Size] [Header] [Data]
 *                  4 bytes       4 bytes      N bytes   ...
 */
public class ServerMessage {
    /**
     * Written under HEADER_VERSION by both ServerMessageHeader constructors that take an intent
     * and a codec.
     */
    public static final String VERSION = "2";
    public static final String HEADER_SOURCE_ADDR = "_source_";
    public static final String HEADER_RPC_RESINTENT = "_rpcintent_";
    public static final String HEADER_PROXY_DEPTH = "_prx_";
    public static final String HEADER_VERSION = "_ver_";
    /**
     * Holds a random UUID string, unless the three-argument header constructor supplies the id.
     */
    public static final String HEADER_ID = "_headerid_";

    public static final String HEADER_PROTOBUF_STREAM = "_protostream_";
    public static final String HEADER_PROTOBUF_GZIP = "_pb_gzip_";

    public static final String HEADER_ID_FORMAT = "%d_%s";

    private ServerMessageHeader header;
    /**
     * Set only by the stream-based constructors and null for direct-encoded messages, so
     * getSourceStream returns null for those.
     */
    private InputStreamProvider sourceStream;
    /**
     * Set only through createForDirectEncoded and null otherwise.
     */
    private Object source;

    private ServerMessage(ServerMessageHeader header, InputStream dataStream) {
        // The lambda hands back the same stream instance on every call, so a second
        // getSourceStream receives a stream that is already partly or fully read.
        this(header, () -> dataStream);
    }

    private ServerMessage(ServerMessageHeader header, InputStreamProvider dataStreamProvider) {
        this.header = header;
        this.sourceStream = dataStreamProvider;
    }

    private ServerMessage(ServerMessageHeader header, Object source) {
        this.header = header;
        this.source = source;
    }

    public static ServerMessage createFrom(TransportMessage msg) throws IOException {
        InputStream stream = msg.getStream();
        // decode consumes exactly the type, size and header bytes, so the stream passed on below
        // starts at the payload.
        ServerMessageHeader header = ServerMessageHeader.decode(stream);
        return new ServerMessage(header, stream);
    }

    public static ServerMessage createFromStream(ServerMessageHeader header, InputStream stream) {
        return new ServerMessage(header, stream);
    }

    public static ServerMessage createFor(String intentName, String codecName, InputStreamProvider dataStreamProvider) {
        return new ServerMessage(new ServerMessageHeader(intentName, codecName), dataStreamProvider);
    }

    public static ServerMessage createForDirectEncoded(ServerMessageHeader header, Object source) {
        return new ServerMessage(header, source);
    }

    public static ServerMessage createFor(ServerMessageHeader header, InputStreamProvider dataStreamProvider) {
        return new ServerMessage(header, dataStreamProvider);
    }

    public static ServerMessage createForProxy(ServerMessage message) {
        // The fresh header gets a new random id, but the copy below overwrites it with the
        // original id.
        ServerMessageHeader header = new ServerMessageHeader(message.getVersionedIntent(), message.getCodecName());

        // Every original header, including its id, is copied first, so the version and the
        // incremented proxy depth set below take precedence.
        message.getHeaderValues().forEach((k, v) -> header.getHeadersValues().put(k, v));

        header.getHeadersValues().put(HEADER_VERSION, message.getHeaderValue(HEADER_VERSION));
        // A missing depth becomes "1" and an existing "2" becomes "3"; a non-numeric value throws
        // NumberFormatException.
        header.getHeadersValues().compute(HEADER_PROXY_DEPTH, (k, v) -> v == null ? "1" : Integer.toString(Integer.parseInt(v) + 1));

        // The original payload stream is not opened until this message's stream is actually
        // requested.
        return new ServerMessage(header, () -> message.getSourceStream());
    }

    public static ServerMessage createFor(String intentName, Object data) throws Exception {
        // The encoder supplies the codec id and is also passed in as the InputStreamProvider that
        // yields the encoded bytes.
        MessageCodecFactory.CodecEncoder codec = MessageCodecFactory.get().getCodecEncoderFor(data);
        return createFor(intentName, codec.getId(), codec);
    }

    public String getIntentName() {
        return header.getIntentName();
    }

    public int getIntentVersion() {
        return header.getIntentVersion();
    }

    public String getVersionedIntent() {
        return CallableEntityUtils.getVersionedName(getIntentName(), getIntentVersion());
    }

    public String getCodecName() {
        return header.getCodecName();
    }

    public Map<String, String> getHeaderValues() {
        // Callers get a read-only view, so changes must go through addHeaderValue.
        return Collections.unmodifiableMap(header.getHeadersValues());
    }

    public String getHeaderValue(String key) {
        return header.getHeadersValues().get(key);
    }

    public void addHeaderValue(String key, String value) {
        header.getHeadersValues().put(key, value);
    }

    public @Nullable InputStream getSourceStream() throws Exception {
        // Each call asks the provider for a stream rather than reusing a stored one.
        return sourceStream == null ? null : sourceStream.createStream();
    }

    public @Nullable Object getSource() {
        return source;
    }

    public InputStream getSendStream() throws Exception {
        // Header bytes come first and the payload follows, which is the order that createFrom and
        // decode expect on the receiving side.
        return new SequenceInputStream(header.getAsInputStream(), getSourceStream());
    }

    /**
     * Decodes the payload of an incoming server message as a given type.  Assumes that the appropriate codec
     * is available within the {@link MessageCodecFactory} for this message's {@link #getCodecName() codec}.
     *
     * @param <T> the expected type of the message
     * @return the message, as an instance of {@code T}
     * @throws Exception if unable to access the codec
     * @throws ClassCastException if T is incompatible with the message type
     */
    public <T> T decodePayload() throws Exception {
        // Use codec name from message.
        MessageCodec codec = MessageCodecFactory.get().getCodec(getCodecName());
        // Because of type erasure, the cast is unchecked, so a ClassCastException surfaces at the
        // caller's assignment, not here.
        return (T) codec.decode(getSourceStream());
    }

    public ServerMessageHeader getHeader() {
        return header;
    }

    public static class ServerMessageHeader implements Serializable {
        static final long serialVersionUID = 2202843438899545127L;
        /**
         * Only these classes may be instantiated when decode reads the serialized header.
         */
        private static final Set<Class<?>> WHITELIST = Set.of(ServerMessageHeader.class, String.class,
                Map.class, HashMap.class, Integer.class, Long.class);

        private String intentName;
        private String codecName;
        private Map<String, String> headersValues;
        /**
         * Stays 0 unless setIntentName derives a version from the intent name.
         */
        private int intentVersion = 0;

        public ServerMessageHeader() {
            headersValues = new HashMap<>();
        }

        public ServerMessageHeader(String intent, String codec) {
            this();
            setIntentName(intent);
            this.codecName = codec;
            this.headersValues.put(HEADER_VERSION, VERSION);
            // Each header built this way gets its own random id.
            this.headersValues.put(HEADER_ID, UUID.randomUUID().toString());
        }

        public ServerMessageHeader(String intent, String codec, String headerId) {
            this();
            setIntentName(intent);
            this.codecName = codec;
            this.headersValues.put(HEADER_VERSION, VERSION);
            this.headersValues.put(HEADER_ID, headerId);
        }

        public Map<String, String> getHeadersValues() {
            return headersValues;
        }

        public String getCodecName() {
            return codecName;
        }

        public void setCodecName(String codecName) {
            this.codecName = codecName;
        }

        public String getIntentName() {
            return intentName;
        }

        public void setIntentName(String intentName) {
            // A versioned intent name is split here into its base name and its version number.
            this.intentName = CallableEntityUtils.getBaseName(intentName);
            this.intentVersion = CallableEntityUtils.getVersion(intentName);
        }

        public int getIntentVersion() {
            return intentVersion;
        }

        public void addHeaderValue(String key, String value) {
            this.headersValues.put(key, value);
        }

        public String getVersionedIntent() {
            return CallableEntityUtils.getVersionedName(getIntentName(), getIntentVersion());
        }

        public InputStream getAsInputStream() throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            try {
                byte[] rawbytes = SerializationUtils.serialize(this);
                long msgLen = rawbytes.length;
                // The header type is always 1, and decode reads it without checking the value.
                out.writeInt(1); // header type
                out.writeInt(rawbytes.length); // header size
                out.write(rawbytes, 0, rawbytes.length); // N-bytes serialized data
            } finally {
                // Closing flushes the data stream into the byte buffer before toByteArray copies
                // it.
                out.close();
            }
            return new ByteArrayInputStream(bos.toByteArray());
        }

        public static ServerMessageHeader decode(InputStream stream) throws IOException {
            DataInputStream dis = new DataInputStream(stream);
            dis.readInt(); // Header type
            int size = dis.readInt();
            // A negative size is rejected before any read or allocation takes place.
            if (size < 0) {
                throw new IOException("Invalid server message header size: " + size);
            }
            byte[] data = dis.readNBytes(size);
            // readNBytes stops at end of stream, so if 100 bytes are declared and only 60 remain,
            // it returns 60 and this check throws.
            if (data.length != size) {
                throw new EOFException("Incomplete server message header.");
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            SaferObjectInputStream in = null;
            ServerMessageHeader ret = null;
            try {
                in = new SaferObjectInputStream(bis, WHITELIST);
                // If the stream holds an object of another class from the allowed set, this cast
                // throws ClassCastException.
                ret = (ServerMessageHeader)in.readObject();
            } catch (ClassNotFoundException cce) {
                throw new IOException("Error decoding server message header.", cce);
            } finally {
                // The stream is closed whether or not decoding succeeded, and close failures are
                // ignored.
                IOUtils.closeQuietly(in);
            }
            return ret;
        }

        @Override
        public String toString() {
            // An example of the output is "[intent=foo, iversion=2, codec=json, headers={...}]".
            return String.format("[intent=%s, iversion=%d, codec=%s, headers={%s}]",
                    intentName, intentVersion, codecName, headersValues);
        }
    }

    @Override
    public String toString() {
        return String.format("ServerMessage[header=%s]", header);
    }
}
