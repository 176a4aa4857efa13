package com.garvozo.metro.api.codecs;

import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.MetroProtobufRegistryTest;
import com.garvozo.metro.impl.codecs.SimpleStreamAwareObject;
import com.garvozo.metro.impl.services.FileStreamInvocation;
import com.garvozo.metro.impl.services.PartialFileStreamInvocation;
import com.garvozo.metro.impl.services.ServiceResponse;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.garvozo.metro.api.MetroProtobufRegistryTest.assertArrivedEqual;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageCodecFactoryTest {

    private final MessageCodecFactory factory = MessageCodecFactory.get();

    private Object encodeAndDecode(Object data) throws Exception {
        MessageCodecFactory.CodecEncoder encoder = factory.getCodecEncoderFor(data);
        return factory.getCodec(encoder.getId()).decode(encoder.createStream());
    }

    @Test
    void codecIsChosenByTheData() {
        assertEquals("_svcres_", factory.getCodecFor(ServiceResponse.success()).getId());
        assertEquals("_partialfile_", factory.getCodecFor(new PartialFileStreamInvocation("svc", 2, "m",
            new Class<?>[0], new Object[0], "f")).getId());
        assertEquals("_file_", factory.getCodecFor(new FileStreamInvocation("svc", 2, "m", new Class<?>[0],
            new Object[0], "f")).getId());
        assertEquals("_file_", factory.getCodecFor(new SimpleStreamAwareObject(1)).getId());
        assertEquals("_js_", factory.getCodecFor(42).getId());
        assertEquals("_js_", factory.getCodecFor(null).getId());
        assertNull(factory.getCodec("_nosuch_"));
        assertTrue(factory.getCodecEncoderFor(42).isDirectToBytesAvailable());
        assertFalse(factory.getCodecEncoderFor(ServiceResponse.success()).isDirectToBytesAvailable());
    }

    @Test
    void builtInTypesRoundTripThroughTheJavaAndServiceResponseCodecs() throws Exception {
        List<Object> values = new ArrayList<>(MetroProtobufRegistryTest.scalars());
        values.addAll(MetroProtobufRegistryTest.arrays());
        values.addAll(MetroProtobufRegistryTest.collections());
        values.addAll(MetroProtobufRegistryTest.metroTypes());
        values.add(new IllegalStateException("failed", new IOException("cause")));
        values.add(null);
        for (Object value : values) {
            assertArrivedEqual(value, encodeAndDecode(value));
            ServiceResponse response = new ServiceResponse(value, null, null);
            assertArrivedEqual(response, encodeAndDecode(response));
        }
        ServiceResponse failure = new ServiceResponse(null, "failed", new IllegalArgumentException("failed"));
        assertArrivedEqual(failure, encodeAndDecode(failure));
    }

    @Test
    void badDataAndUnsupportedFormsAreRefused() {
        MessageCodec js = factory.getCodec("_js_");
        // JSON elements are not Serializable: only their protobuf serializer carries them
        assertThrows(ClassCastException.class, () -> js.encode(new JsonObject()));
        assertThrows(StreamCorruptedException.class, () -> js.decode(new ByteArrayInputStream(new byte[] {1, 2, 3, 4})));
        MessageCodec svcres = factory.getCodec("_svcres_");
        assertThrows(IOException.class, () -> svcres.decode(new ByteArrayInputStream(new byte[] {0, 0, 0, 0, 9, 1})));
        // the protobuf stream form of a response needs a stream codec for its result
        assertThrows(UnsupportedOperationException.class,
            () -> factory.getCodecEncoderFor(new ServiceResponse(42, null, null), true).createStream());
        // a response flagged as protobuf that names no codec for its body
        assertThrows(IOException.class, () -> svcres.decode(new ByteArrayInputStream(new byte[] {1, 0, 0, 0, 0})));
    }
}
