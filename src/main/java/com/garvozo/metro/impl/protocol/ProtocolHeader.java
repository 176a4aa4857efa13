/*
 * Holds a Metro protocol message header and converts it between a binary wire layout, a JSON
 * object and a Java-serialized size. encode writes a fixed 19-byte block (magic int, version int,
 * messageId short, opCode int, subCode int, flags byte) followed by senderId, targetAddress and
 * senderUrl through EncodeUtil. decode and decodeByteBuffer read the same fields in the same order
 * and reject input whose magic or version differ. The fluent setters return the header so decoders
 * can chain them, and the static helpers pack extra values into the flags byte and the 32-bit
 * subCode.
 */
package com.garvozo.metro.impl.protocol;

import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.ex.LocalException;
import com.garvozo.metro.common.EncodeUtil;
import com.garvozo.metro.utils.SerializationUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jspecify.annotations.Nullable;

public class ProtocolHeader implements Serializable {

    // this magic # is used to ensure that we are receiving a protocol header, of this protocol (Metro protocol)
    private static final int MAGIC_BYTES = 0x4941;
    /**
     * Written right after the magic number; decode, decodeByteBuffer and fromJSON each refuse a
     * header whose version differs from this value.
     */
    private static final int PROTOCOL_VERSION = 1;

    private short messageId;
    private int opCode;
    private int subCode;
    private byte flags;
    /**
     * The three strings start empty rather than null, so a header built with only the numeric
     * setters still has a value for encode to write and asJSON to put.
     */
    private String senderId="";
    private String senderUrl="";
    private String targetAddress="";

    /**
     * The shift sign-extends a negative byte, but masking with 1 keeps only the bit at position,
     * so isBitSet((byte)0x80, 7) is true.
     */
    public static boolean isBitSet(byte theByte, int position) {
        var value = (theByte >> position) & 1;
        return value == 1;
    }

    /**
     * Returns theByte with one bit forced on or off, for positions 0 to 7; e.g. setBit((byte)1, 2,
     * true) gives 5 and setBit((byte)5, 0, false) gives 4. The byte is passed by value, so callers
     * must keep the returned result.
     */
    public static byte setBit(byte theByte, int position, boolean theValue) {
        int bitValue;
        if (theValue) {
            bitValue = 0b1;
            bitValue <<= position;
            theByte |= bitValue;
        } else {
            bitValue = 0b1;
            bitValue <<= position;
            theByte &= ~bitValue;
        }

        return theByte;
    }

    /**
     * The arithmetic shift and short cast give back the signed high half that toSubcode stored,
     * e.g. 0x0001FFFF yields 1.
     */
    public static short fromSubcodeHigher(int subCode) {
        short higherBytes = (short)(subCode >> 16);
        return higherBytes;
    }

    /**
     * For 0x0001FFFF this yields -1, which toSubcode masks back to 0xFFFF.
     */
    public static short fromSubcodeLower(int subCode) {
        short lowerBytes = (short)subCode; // cast to short to truncate
        return lowerBytes;
    }

    /**
     * Example: toSubcode((short)1, (short)-1) shifts 1 to 0x00010000, masks -1 to 0xFFFF and
     * returns 0x0001FFFF (131071), which the two fromSubcode methods split back into 1 and -1.
     */
    public static int toSubcode(short highBytes, short lowBytes) {
        int subCode = highBytes;
        subCode = subCode << 16;
        // mask so a negative low short doesn't sign-extend into the high bytes
        subCode = subCode | (lowBytes & 0xFFFF);
        return subCode;
    }

    public short getMessageId() {
        return messageId;
    }

    public int getOpCode() {
        return opCode;
    }

    public int getSubCode() {
        return subCode;
    }

    public byte getFlags() {
        return flags;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    /**
     * Fields are written big-endian in exactly the order decode and decodeByteBuffer read them, so
     * any change to order or width here must be mirrored in both decoders.
     */
    public static void encode(ProtocolHeader header, OutputStream sourceOutputStream) throws IOException {
        var out = new DataOutputStream(sourceOutputStream);
        out.writeInt(MAGIC_BYTES);
        out.writeInt(PROTOCOL_VERSION);
        out.writeShort(header.getMessageId());
        out.writeInt(header.getOpCode());
        out.writeInt(header.getSubCode());
        out.writeByte(header.getFlags());
        EncodeUtil.encodeString(header.getSenderId(), out);
        EncodeUtil.encodeString(header.getTargetAddress(), out);
        EncodeUtil.encodeString(header.getSenderURL(), out);
    }

    public static ByteBuffer encodeToByteBuffer(ProtocolHeader header) throws IOException{

        // The wrapped buffer starts at position 0 with its limit at the encoded length, ready for
        // decodeByteBuffer.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encode(header, bos);
        ByteBuffer byteBuffer =  ByteBuffer.wrap(bos.toByteArray());

        return byteBuffer;
    }

    /**
     * Any IOException from the reads, including end of stream before all fields arrive, becomes a
     * LocalException with LOCAL_IO_EXCEPTION; a magic or version mismatch throws its own code
     * before later fields are read.
     */
    public static @Nullable ProtocolHeader decode(InputStream sourceInputStream) throws LocalException {
        var in = new DataInputStream(sourceInputStream);
        try {
            int magicBytes = in.readInt();
            if (magicBytes != MAGIC_BYTES) {
                throw new LocalException("The protocol used to send this message is different than this protocol, the message cannot be decoded", ErrorCodes.WRONG_METRO_PROTOCOL);
            }
            int protocolVersion = in.readInt();
            if (protocolVersion != PROTOCOL_VERSION) {
                throw new LocalException(String.format("The protocol used to send this message is not protocol version %d, the message cannot be decoded", PROTOCOL_VERSION), ErrorCodes.WRONG_PROTOCOL_VERSION);
            }
            short messageId = in.readShort();
            int opCode = in.readInt();
            int subCode = in.readInt();
            byte flags = in.readByte();
            String senderId = EncodeUtil.decodeString(in);
            String targetAddress = EncodeUtil.decodeString(in);
            String senderUrl = EncodeUtil.decodeString(in);

            ProtocolHeader header = new ProtocolHeader()
                    .setMessageId(messageId)
                    .setOpCode(opCode)
                    .setSubCode(subCode)
                    .setFlags(flags)
                    .setSenderId(senderId)
                    .setTargetAddress(targetAddress)
                    .setSenderURL(senderUrl);
            return header;
        } catch (IOException e) {
            throw new LocalException(String.format("IOException thrown while decoding ProtocolHeader: %s",e.getMessage()),e, ErrorCodes.LOCAL_IO_EXCEPTION);
        }
    }

    /**
     * Relative gets advance the buffer position past the fixed fields, and the buffer must use
     * big-endian order to match encode. A buffer shorter than the fixed fields throws
     * BufferUnderflowException, which is not an IOException and so is not wrapped.
     */
    public static ProtocolHeader decodeByteBuffer(ByteBuffer payload) {

        ProtocolHeader header = null;
        try {
            int magicBytes = payload.getInt();
            if (magicBytes != MAGIC_BYTES) {
                throw new LocalException("The protocol used to send this message is different than this protocol, the message cannot be decoded", ErrorCodes.WRONG_METRO_PROTOCOL);
            }
            int protocolVersion = payload.getInt();
            if (protocolVersion != PROTOCOL_VERSION) {
                throw new LocalException(String.format("The protocol used to send this message is not protocol version %d, the message cannot be decoded", PROTOCOL_VERSION), ErrorCodes.WRONG_PROTOCOL_VERSION);
            }
            short messageId = payload.getShort();
            int opCode = payload.getInt();
            int subCode = payload.getInt();
            byte flags = payload.get();
            String senderId = EncodeUtil.decodeString(payload);
            String targetAddress = EncodeUtil.decodeString(payload);
            String senderUrl = EncodeUtil.decodeString(payload);

            header = new ProtocolHeader()
                    .setMessageId(messageId)
                    .setOpCode(opCode)
                    .setSubCode(subCode)
                    .setFlags(flags)
                    .setSenderId(senderId)
                    .setTargetAddress(targetAddress)
                    .setSenderURL(senderUrl);
        } catch (IOException e) {
            throw new LocalException(String.format("IOException thrown while decoding ProtocolHeader: %s",
                    e.getMessage()), e, ErrorCodes.LOCAL_IO_EXCEPTION);
        }

        return header;
    }

    public ProtocolHeader setMessageId(short messageId) {
        this.messageId = messageId;
        return this;
    }

    public ProtocolHeader setOpCode(int opCode) {
        this.opCode = opCode;
        return this;
    }

    public ProtocolHeader setSubCode(int subCode) {
        this.subCode = subCode;
        return this;
    }

    public ProtocolHeader setFlags(byte flags) {
        this.flags = flags;
        return this;
    }

    public ProtocolHeader setSenderId(String senderId) {
        this.senderId = senderId;
        return this;
    }

    public String getSenderURL() { return this.senderUrl; }

    public ProtocolHeader setSenderURL(String senderURL) {
        this.senderUrl = senderURL;
        return this;
    }

    public ProtocolHeader setTargetAddress(String targetAddress) {
        this.targetAddress = targetAddress;
        return this;
    }

    /**
     * messageId and flags are stored as decimal strings, while opCode and subCode stay numbers;
     * fromJSON parses them the same way, so both sides must change together.
     */
    public JSONObject asJSON() throws JSONException {
        JSONObject jsonHeader = new JSONObject();
        jsonHeader.put("PROTOCOL_VERSION", PROTOCOL_VERSION);
        jsonHeader.put("messageId", Short.toString(messageId));
        jsonHeader.put("opCode", opCode);
        jsonHeader.put("subCode", subCode);
        jsonHeader.put("flags", Byte.toString(flags));
        jsonHeader.put("senderId", senderId);
        jsonHeader.put("senderURL", senderUrl);
        jsonHeader.put("targetAddress", targetAddress);
        return jsonHeader;
    }

    /**
     * A missing key or wrong type makes the JSONObject getters throw, and a non-numeric messageId
     * or flags string makes Short.valueOf or Byte.valueOf throw NumberFormatException.
     */
    public static ProtocolHeader fromJSON(JSONObject obj) throws Exception{
        int protocolVersion = obj.getInt("PROTOCOL_VERSION");
        if (PROTOCOL_VERSION != protocolVersion) {
            throw new Exception(String.format("Incompatible Protocol Version! The header's protocol version is '%d', " +
                    "but this system's protocol version is '%d'", protocolVersion, PROTOCOL_VERSION));
        }
        short messageId = Short.valueOf(obj.getString("messageId"));
        int opCode = obj.getInt("opCode");
        int subCode = obj.getInt("subCode");
        byte flags = Byte.valueOf(obj.getString("flags"));
        String senderId = obj.getString("senderId");
        String senderUrl = obj.getString("senderURL");
        String targetAddress = obj.getString("targetAddress");

        ProtocolHeader newHeader = new ProtocolHeader()
                .setMessageId(messageId)
                .setOpCode(opCode)
                .setSubCode(subCode)
                .setFlags(flags)
                .setSenderId(senderId)
                .setSenderURL(senderUrl)
                .setTargetAddress(targetAddress);

        return newHeader;
    }

    // assumes that 'jsonArray' is the string representation of a JSONArray
    public static List<ProtocolHeader> fromJSONArrayStr(String jsonArray) throws Exception{
        // Headers keep array order and an empty array gives an empty list; any element that is not
        // a JSONObject, or that fails fromJSON, aborts the call with no partial list.
        List<ProtocolHeader> headers = new ArrayList<>();
        JSONArray theArray = new JSONArray(jsonArray);
        for (int i=0; i < theArray.length(); i++) {
            JSONObject obj = (JSONObject) theArray.get(i);
            ProtocolHeader newHeader = ProtocolHeader.fromJSON(obj);
            headers.add(newHeader);
        }
        return headers;
    }

    /**
     * Measures the byte array SerializationUtils.serialize produces for the header object and
     * returns its length as a long.
     */
    public static long getSizeAsBytes(ProtocolHeader header) throws IOException {

        int size = 0;
        byte[] bytes = SerializationUtils.serialize(header);
        size = bytes.length;

        return size;
    }
}
