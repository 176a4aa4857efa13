/*
 * Turns any Serializable object into Java serialization bytes and back, either as streams
 * (encode/decode) or as byte arrays (encodeDirect/decodeDirect). The stream encode goes through
 * encodeDirect, so both encode forms apply the same annotation stripping to function invocations.
 * Both decode forms build their reader through createObjectInputStream, so a subclass that
 * overrides it changes how every decode reads objects.
 */
package com.garvozo.metro.impl.codecs;

import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.codecs.CodecDirectToBytes;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.impl.services.FunctionInvocation;
import com.garvozo.metro.utils.IOUtils;
import com.garvozo.metro.utils.SerializationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A Java serialization codec used internally by Metro. It serializes and deserializes internal Metro objects.
 *
 *  <p>
 *  Given an arbitrary object, this codec just uses Java serialization. The object MUST be <code>Serializable</code>
 *
 *
 */
public class JavaSerializationCodec implements MessageCodec, CodecDirectToBytes {
    public static final String ID = "_js_";

    protected static final Logger logger = Logger.getLogger("metro.Codecs.JavaSerializationCodec");

    @Override
    public String getId() {
        return ID;
    }

    /**
     * Encodes the data
     */
    @Override
    public InputStream encode(Object data) throws Exception {
        byte[] dataBytes = encodeDirect(data);

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Serialized object into %d bytes: '%s'", dataBytes.length, data));
        }

        return new ByteArrayInputStream(dataBytes);
    }

    /**
     * Decodes the data
     */
    @Override
    public Object decode(InputStream inputStream) throws Exception {
        ObjectInputStream in = null;

        try {
            in = createObjectInputStream(inputStream);
            return in.readObject();
        } finally {
            // Closing the ObjectInputStream also closes the caller's stream, so that stream can't
            // be read again after decode returns.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Building an ObjectInputStream reads the serialization header at once, so empty or truncated
     * input fails here with an EOFException or StreamCorruptedException.
     */
    protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
        return new ObjectInputStream(is);
    }

    @Override
    public byte[] encodeDirect(Object data) throws IOException {

        if (data instanceof FunctionInvocation func) {

            // ServiceDescription annotations are dropped and the filtered array is set back on the
            // passed invocation before it is serialized; for annotations [ServiceDescription, X]
            // the result is [X], and if every annotation is a ServiceDescription the result is an
            // empty array, not null.
            if (func.getAnnotations() != null) {

                Annotation[] annotations = func.getAnnotations();

                List<Annotation> stripped = new ArrayList<>(annotations.length);
                for (Annotation annotation : annotations) {
                    if (!(annotation instanceof ServiceDescription)) {
                        stripped.add(annotation);
                    }
                }
                func.setAnnotations(stripped.toArray(new Annotation[stripped.size()]));
            }
        }

        // Input that isn't Serializable fails on this cast with a ClassCastException, not an
        // IOException.
        return SerializationUtils.serialize((Serializable) data);
    }

    @Override
    public Object decodeDirect(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

        try (ObjectInputStream ois = createObjectInputStream(bis)) {
            return ois.readObject();
        }
    }
}
