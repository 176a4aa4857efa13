/*
 * Checks that the codec factory picks a codec from the kind of object it is given, and that the
 * picked codecs refuse data they cannot carry. Objects that match no special kind fall to the
 * "_js_" codec, and so does null.
 */
package com.garvozo.metro.api.codecs;

import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.impl.codecs.SimpleStreamAwareObject;
import com.garvozo.metro.impl.services.FileStreamInvocation;
import com.garvozo.metro.impl.services.PartialFileStreamInvocation;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MessageCodecFactoryTest {

    private final MessageCodecFactory factory = MessageCodecFactory.get();

    @Test
    void codecIsChosenByTheData() {
        assertEquals("_svcres_", factory.getCodecFor(ServiceResponse.success()).getId());
        // A partial file invocation gets its own codec id, not the "_file_" id that a whole file
        // invocation gets on the next check.
        assertEquals("_partialfile_", factory.getCodecFor(new PartialFileStreamInvocation("svc", 2, "m",
            new Class<?>[0], new Object[0], "f")).getId());
        assertEquals("_file_", factory.getCodecFor(new FileStreamInvocation("svc", 2, "m", new Class<?>[0],
            new Object[0], "f")).getId());
        // Any stream-aware object is sent with the "_file_" codec, not only an invocation.
        assertEquals("_file_", factory.getCodecFor(new SimpleStreamAwareObject(1)).getId());
        assertEquals("_js_", factory.getCodecFor(42).getId());
        assertEquals("_js_", factory.getCodecFor(null).getId());
    }

    @Test
    void badDataAndUnsupportedFormsAreRefused() {
        MessageCodec js = factory.getCodec("_js_");
        // JSON elements are not Serializable: only their protobuf serializer carries them
        assertThrows(ClassCastException.class, () -> js.encode(new JsonObject()));
        // Four bytes that do not open a valid object stream make the decoder throw
        // StreamCorruptedException.
        assertThrows(StreamCorruptedException.class, () -> js.decode(new ByteArrayInputStream(new byte[] {1, 2, 3, 4})));
        MessageCodec svcres = factory.getCodec("_svcres_");
        // A short, malformed response fails with a checked IOException, not an unchecked error.
        assertThrows(IOException.class, () -> svcres.decode(new ByteArrayInputStream(new byte[] {0, 0, 0, 0, 9, 1})));
        // the protobuf stream form of a response needs a stream codec for its result
        assertThrows(UnsupportedOperationException.class,
            () -> factory.getCodecEncoderFor(new ServiceResponse(42, null, null), true).createStream());
        // a response flagged as protobuf that names no codec for its body
        assertThrows(IOException.class, () -> svcres.decode(new ByteArrayInputStream(new byte[] {1, 0, 0, 0, 0})));
    }
}
