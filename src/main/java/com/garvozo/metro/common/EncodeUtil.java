package com.garvozo.metro.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class EncodeUtil {
    //writes a string to dataoutputstream as chars and prefixes with the size (2 bytes)
    public static void encodeString( String s, DataOutputStream out ) throws IOException {
        // The length counts UTF-16 chars, each written as two bytes, so "ab" takes 2 + 4 = 6
        // bytes.
        out.writeShort( s.length() );
        out.writeChars( s );
    }

    //  Read a String from the inputStream
    public static String decodeString( DataInputStream in ) throws IOException {
        // Mirrors encodeString: a signed 16-bit count followed by that many two-byte chars.
        short length = in.readShort();
        char[] bs = new char[length];

        for( int i = 0; i < length; i++ ) {
            bs[i] = in.readChar();
        }

        return new String( bs );
    }

    //  Read a String from the bytestream
    public static String decodeString( ByteBuffer payload ) throws IOException {
        short length = payload.getShort();
        char[] bs = new char[length];

        for( int i = 0; i < length; i++ ) {
            bs[i] = payload.getChar();
        }

        return new String( bs );
    }

    //Used to encode String using Bytes
    public static DataInputStream encodeStringBytes( String s ) throws IOException {
        byte[] bytes = s.getBytes();
        int msgLen = bytes.length;
        // A four-byte big-endian length precedes the bytes, so a three-byte string gives a 7-byte
        // stream.
        ByteBuffer buffer = ByteBuffer.allocate( msgLen + 4 );
        buffer.putInt( msgLen );
        buffer.put( bytes );
        buffer.flip();

        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( buffer.array() ) );

        return dis;
    }

    //Used to decode string from Bytes
    public static String decodeStringBytes( DataInputStream in ) throws IOException {
        // Reads the layout written by encodeStringBytes.
        int length = in.readInt();
        byte[] bs = new byte[length];

        in.readFully( bs );

        return new String( bs );
    }
}
