/*
 * Checks that a protocol header comes back unchanged through its binary form, read from a stream
 * or from a buffer, and through its JSON forms. It also checks that bad input fails with a defined
 * error code. Each decoding path is compared field by field with the header it came from, both for
 * a fully set header and for a default one.
 */
package com.garvozo.metro.impl.protocol;

import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.ex.LocalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtocolHeaderTest {

    @Test
    void everyFieldSurvivesTheWireAndJson() throws Exception {
        // Values are chosen at the edges: a negative message id, a sub code packed from 2 and -5,
        // flag bits 0, 1 and 7, and a non-ASCII sender id.
        ProtocolHeader full = new ProtocolHeader().setMessageId((short) -32000).setOpCode(OpCodes.ERROR)
            .setSubCode(ProtocolHeader.toSubcode((short) 2, (short) -5)).setFlags((byte) 0b1000_0011)
            .setSenderId("node-\u00e4").setTargetAddress("gw/Master").setSenderURL("http://127.0.0.1:1/metro?uuid=u");
        for (ProtocolHeader header : List.of(full, new ProtocolHeader())) {
            byte[] wire = encode(header);
            // One extra byte, 42, follows the header, and flip readies the buffer for reading from
            // the start.
            ByteBuffer buffer = ByteBuffer.allocate(wire.length + 1).put(wire).put((byte) 42).flip();
            List<ProtocolHeader> decoded = List.of(
                ProtocolHeader.decode(new ByteArrayInputStream(wire)),
                ProtocolHeader.decodeByteBuffer(buffer),
                ProtocolHeader.fromJSON(header.asJSON()),
                ProtocolHeader.fromJSONArrayStr(new JSONArray().put(header.asJSON()).toString()).get(0));
            // the buffer is left at the payload that follows the header
            assertEquals(42, buffer.get());
            for (ProtocolHeader copy : decoded) {
                assertEquals(fields(header), fields(copy));
            }
        }
        // Both halves of the sub code come back with their signs, 2 and -5.
        assertEquals(2, ProtocolHeader.fromSubcodeHigher(full.getSubCode()));
        assertEquals(-5, ProtocolHeader.fromSubcodeLower(full.getSubCode()));
        // 0b1000_0011 has bits 0, 1 and 7 set and bit 2 clear.
        assertTrue(ProtocolHeader.isBitSet(full.getFlags(), 0) && ProtocolHeader.isBitSet(full.getFlags(), 1)
            && ProtocolHeader.isBitSet(full.getFlags(), 7));
        assertFalse(ProtocolHeader.isBitSet(full.getFlags(), 2));
    }

    @Test
    void malformedInputIsRejectedWithItsErrorCode() throws Exception {
        byte[] wire = encode(new ProtocolHeader().setMessageId((short) 5).setSenderId("a"));
        byte[] otherProtocol = wire.clone();
        // Flipping one bit of byte 3 must give WRONG_METRO_PROTOCOL, and setting byte 7 to 2 must
        // give WRONG_PROTOCOL_VERSION, from both decoders alike.
        otherProtocol[3] ^= 1;
        byte[] otherVersion = wire.clone();
        otherVersion[7] = 2;
        // The arrays act as map keys by identity, which is enough because the map is only
        // iterated.
        Map.of(otherProtocol, ErrorCodes.WRONG_METRO_PROTOCOL, otherVersion, ErrorCodes.WRONG_PROTOCOL_VERSION)
            .forEach((bytes, expected) -> {
                assertEquals(expected, code(() -> ProtocolHeader.decode(new ByteArrayInputStream(bytes))));
                assertEquals(expected, code(() -> ProtocolHeader.decodeByteBuffer(ByteBuffer.wrap(bytes))));
            });
        // Dropping the last byte makes the stream decoder fail with LOCAL_IO_EXCEPTION.
        byte[] truncated = Arrays.copyOf(wire, wire.length - 1);
        assertEquals(ErrorCodes.LOCAL_IO_EXCEPTION, code(() -> ProtocolHeader.decode(new ByteArrayInputStream(truncated))));
        // JSON that declares protocol version 2 is refused; no particular exception type is
        // required.
        var otherJsonVersion = new ProtocolHeader().asJSON().put("PROTOCOL_VERSION", 2);
        assertThrows(Exception.class, () -> ProtocolHeader.fromJSON(otherJsonVersion));
    }

    private static byte[] encode(ProtocolHeader header) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtocolHeader.encode(header, out);
        return out.toByteArray();
    }

    /**
     * The fields are compared as lists, so a single differing field fails with both values shown.
     */
    private static List<Object> fields(ProtocolHeader h) {
        return List.of(h.getMessageId(), h.getOpCode(), h.getSubCode(), h.getFlags(), h.getSenderId(),
            h.getTargetAddress(), h.getSenderURL());
    }

    /**
     * Fails the test unless a LocalException is thrown, then maps its number back to its
     * ErrorCodes constant.
     */
    private static ErrorCodes code(Executable decode) {
        return ErrorCodes.getByCode(assertThrows(LocalException.class, decode).getErrorNum());
    }
}
