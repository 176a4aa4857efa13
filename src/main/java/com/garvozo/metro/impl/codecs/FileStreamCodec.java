package com.garvozo.metro.impl.codecs;

import com.google.protobuf.Message;
import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.codecs.FileStreamAwareObject;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.impl.protoserializers.FileStreamAwareSerializer;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;
import com.garvozo.metro.protocolbuffers.FileStreamAwareProto;
import com.garvozo.metro.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A codec for streaming large files. The protocol is as follows:
 *
 * 1) Gateway 1 sends a FileStreamAwareObject to Gateway 2. The payload of the FileStreamAwareObject contains metadata about the file, and what to do with it
 * Gateway 1 will use protobuf (or Java serialization) to serialize and encode the metadata to bytes.
 * 2) Gateway 1 will get the length of the encoded bytes, then write this integer to the outbound byte stream
 * 3) Gateway 1 will put the encoded bytes into the byte stream
 * 4) Gateway 1 will read the actual file from the filesystem, then put the contents into the byte stream.
 *
 */
public class FileStreamCodec implements MessageCodec {
    public static final String ID = "_file_";

    private static final Logger logger = Logger.getLogger("metro.Codecs.FileStreamCodec");

    private static final FileStreamAwareSerializer SERIALIZER = new FileStreamAwareSerializer();

    @Override
    public String getId() {
        return ID;
    }

    /**
     * Used in place of protobufEncode to so all header information is encoded
     * with Java serialization.
     */
    @Override
    public InputStream encode(Object e) throws Exception {

        ProtobufUtil.logNonProtobufMessage("FileStreamCodec",
            "Encoding file stream message using Java encoding for header");
        ProtobufUtil.incrementNonProtobufCounter();
        if (logger.isDebugEnabled()) {
            logger.debug("Encoding file stream message using Java encoding for header");
        }
        // Requires a FileStreamAwareObject. The result is the length-prefixed header followed by
        // the file bytes, if there are any.
        FileStreamAwareObject fs = (FileStreamAwareObject) e;
        ByteArrayInputStream bis = encodeFsAwareObj(fs);
        return encodeInternal(e, fs, bis);
    }

    /**
     * The decode variant used that decodes the header with Java deserialization
     */
    @Override
    public Object decode(InputStream inputStream) throws Exception {

        ProtobufUtil.logNonProtobufMessage("FileStreamCodec",
            "Decoding file stream message with Java-encoded header");
        ProtobufUtil.incrementNonProtobufCounter();
        if (logger.isDebugEnabled()) {
            logger.debug("Decoding file stream message with Java-encoded header");
        }
        FileStreamAwareObject fs = decodeFsAwareObj(inputStream);
        decodeInternal(inputStream, fs);
        return fs;
    }

    /**
     * The header stream comes first and the file bytes follow with no trailer, so the receiver
     * reads the file up to the end of the stream. A null path sends the header alone. The file is
     * opened here and stays open until the returned stream is exhausted or closed.
     */
    InputStream encodeInternal(Object e, FileStreamAwareObject fs, ByteArrayInputStream bis) throws Exception {

        String filePath = fs.getFilePath();
        if(filePath != null) {
            File localFile = new File(filePath);
            if (!localFile.exists()) {
                throw new IOException(String.format("File %s could not be found!", filePath));
            } else {
                BufferedInputStream fileBis = new BufferedInputStream(new FileInputStream(localFile));
                SequenceInputStream sis = new SequenceInputStream(bis, fileBis);
                return sis;
            }
        } else {
            return bis;
        }
    }

    /**
     * Must run after the header has been read, because everything left in the stream is taken as
     * file content. The input stream is always closed here. On return, the object's path names the
     * local copy rather than the sender's path.
     */
    void decodeInternal(InputStream inputStream, FileStreamAwareObject fs) throws Exception {

        if (fs.getFilePath() != null) {
            String filename = getFileName(fs.getFilePath());
            String tempFolderName = System.getProperty("java.io.tmpdir");
            // Files go to a metro folder under the JVM temp directory. mkdirs has no effect if the
            // folder already exists.
            tempFolderName = tempFolderName + File.separator + "metro" + File.separator;
            File tempFolder = new File(tempFolderName);
            tempFolder.mkdirs();
            UUID randomUuid = UUID.randomUUID();
            //Add the UUID in to avoid clobbering existing files in the tmpdir
            File tempFile = new File(tempFolderName + randomUuid + "_" + filename);
            try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile));) {
                IOUtils.copy(inputStream, bos);
                bos.flush();
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
            fs.setFilePath(tempFile.getAbsolutePath());
        }
    }

    /**
     * Produces the same frame as encode but with a protobuf header. Both sides must use the same
     * header variant, because the frame does not record which one was used.
     */
    public InputStream protobufEncode(Object e) throws Exception {
        logger.debug("Encoding file stream message using Protobuf encoding for header");
        FileStreamAwareObject fs = (FileStreamAwareObject) e;
        ByteArrayInputStream bis = protobufEncodeFsAwareObj(fs);
        return encodeInternal(e, fs, bis);
    }

    public Object protobufDecode(InputStream inputStream) throws Exception {

        logger.debug("Decoding file stream message with Protobuf-encoded header");
        FileStreamAwareObject fs = protobufDecodeFsAwareObj(inputStream);
        decodeInternal(inputStream, fs);
        return fs;
    }

    /**
     * Returns a stream containing the Java-serialized header, prefixed with its length in bytes.
     * @param fs the header object to serialize
     */
    @SuppressWarnings("resource")
    protected ByteArrayInputStream encodeFsAwareObj(FileStreamAwareObject fs) throws Exception {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        //Instead of doing serialization effort here
        //send it over to JS
        MessageCodec jsCodec = MessageCodecFactory.get().getCodec(JavaSerializationCodec.ID);
        InputStream fsIs = jsCodec.encode(fs);
        //Write the serialized bytes to the output buffer
        IOUtils.copy(fsIs, out);
        byte[] siBytes = out.toByteArray();
        int siSize = siBytes.length;
        logger.trace(String.format("Serialized FileStreamAware object is %d bytes in size", siSize));
        // The frame is a 4-byte big-endian length followed by the header, so a 120-byte header
        // yields a 124-byte stream.
        ByteBuffer buffer = ByteBuffer.allocate(siSize + 4);
        buffer.putInt(siSize);
        buffer.put(out.toByteArray());
        buffer.flip();
        IOUtils.closeQuietly(out);
        return new ByteArrayInputStream(buffer.array());
    }

    @SuppressWarnings("resource")
    protected FileStreamAwareObject decodeFsAwareObj(InputStream inputStream) throws Exception {
        // Reads exactly the declared number of header bytes, so the file content that follows
        // stays in the stream for decodeInternal.
        DataInputStream dis = new DataInputStream(inputStream);
        //First read the size of the serialized object
        int siSize = dis.readInt();
        logger.trace(String.format("Sent FileStreamAware object is %d bytes in size", siSize));
        //Read the serialized object
        byte[] siBytes = new byte[siSize];
        ByteBuffer siBuffer = ByteBuffer.allocate(siSize);
        int siReadBytes = 0;
        int currentReadCount = 0;
        // A single read may return fewer bytes than requested, so this loops until the whole
        // header is collected.
        while (siReadBytes < siSize) {
            currentReadCount = dis.read(siBytes, 0, siSize - siReadBytes);
            siBuffer.put(siBytes, 0, currentReadCount);
            siReadBytes += currentReadCount;
        }
        siBuffer.flip();

        MessageCodec jsCodec = MessageCodecFactory.get().getCodec(JavaSerializationCodec.ID);
        Object obj = jsCodec.decode(new ByteArrayInputStream(siBuffer.array()));

        if(!(obj instanceof FileStreamAwareObject))
            throw new IOException(String.format("Exception when decoding a FileStreamAwareObject, the deserialized object is not a FileStreamAwareObject, it is a %s", obj));

        return (FileStreamAwareObject) obj;
    }

    /**
     * Takes the last segment after normalizing both separators, so "C:\dir\a.csv" and "/dir/a.csv"
     * both give "a.csv". A path ending in a separator gives the segment before it.
     */
    protected String getFileName(String filePath) {
        filePath = filePath.replace("\\", "/");
        String[] filePathElements = filePath.split("/");
        return filePathElements[filePathElements.length - 1];
    }

    protected ByteArrayInputStream protobufEncodeFsAwareObj(FileStreamAwareObject fs) throws Exception {
        logger.trace("Serializing file stream header '%s'".formatted(fs));
        Message pb = SERIALIZER.toProtobufMessage(fs);
        byte[] headerBytes = pb.toByteArray();

        // Uses the same length-prefixed framing as encodeFsAwareObj, so both decoders read the
        // length the same way.
        ByteBuffer buffer = ByteBuffer.allocate(headerBytes.length + 4);
        buffer.putInt(headerBytes.length);
        buffer.put(headerBytes);
        buffer.flip();
        return new ByteArrayInputStream(buffer.array());
    }

    protected FileStreamAwareObject protobufDecodeFsAwareObj(InputStream inputStream) throws Exception {

        DataInputStream dis = new DataInputStream(inputStream);
        //First read the size of the serialized object
        int siSize = dis.readInt();

        //Read the serialized object
        byte[] siBytes = new byte[siSize];
        ByteBuffer siBuffer = ByteBuffer.allocate(siSize);
        int siReadBytes = 0;
        int currentReadCount = 0;
        while (siReadBytes < siSize) {
            currentReadCount = dis.read(siBytes, 0, siSize - siReadBytes);
            siBuffer.put(siBytes, 0, currentReadCount);
            siReadBytes += currentReadCount;
        }
        siBuffer.flip();

        FileStreamAwareProto.FileStreamAwarePB pb = FileStreamAwareProto.FileStreamAwarePB.parseFrom(siBuffer.array());
        if (logger.isTraceEnabled()) {
            logger.trace("Decoding file header for PB object '%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
        }
        return SERIALIZER.fromProtobufMessage(pb);
    }

}
