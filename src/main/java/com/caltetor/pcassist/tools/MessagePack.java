/*
 * Encodes and decodes a tag-length-value field format. The writers append a 4-byte big-endian
 * field ID to a ByteArrayOutputStream. String and byte-array values follow it with a 4-byte byte
 * length and the bytes; int and long values follow it with their fixed-width big-endian bytes. The
 * readers take ints and length-prefixed UTF-8 strings from a DataInputStream, and both string
 * readers rely on readBytes for the body.
 */
package com.caltetor.pcassist.tools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MessagePack {

    public static String Tag = "MessagePack";


    private static final class BinaryConverter {
        // 将inr转成byte数字并且高位在先
        public static byte[] intToByteArray(int val) {
            byte[] rtnVal = new byte[4];
            rtnVal[0] = (byte) (val >> 24);
            // Shifting left drops the higher bytes and the arithmetic right shift leaves the
            // wanted byte in the low 8 bits, so 0x12345678 yields 12 34 56 78.
            rtnVal[1] = (byte) ((val << 8) >> 24);
            rtnVal[2] = (byte) ((val << 16) >> 24);
            rtnVal[3] = (byte) ((val << 24) >> 24);

            return rtnVal;
        }

        public static byte[] longToByteArray(long val) {
            // ByteBuffer defaults to big-endian, matching the byte order of intToByteArray.
            return ByteBuffer.allocate(8).putLong(val).array();
        }

    }


    public static byte[] intToByteArray(int val) {
        return BinaryConverter.intToByteArray(val);
    }

    /**
     * Produces a 4-byte length prefix followed by the UTF-8 bytes, so "ab" becomes 00 00 00 02 61
     * 62. It returns null only if the encoding lookup throws.
     */
    public static byte[] StringToByteArray(String val) {
        byte[] rtnVal = null;
        try {
            byte[] valBytes = val.getBytes("utf8");
            byte[] length = intToByteArray(valBytes.length);
            rtnVal = new byte[length.length + valBytes.length];

            ByteBuffer bytes = ByteBuffer.wrap(rtnVal);
            bytes.put(length);
            bytes.put(valBytes);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return rtnVal;
    }

    public static byte[] longToByteArray(long val) {
        return BinaryConverter.longToByteArray(val);
    }

    public static void writeFieldValue(ByteArrayOutputStream buf, int fieldID,
                                       byte[] data) {
        // An empty array writes nothing, not even the field ID, so the field is simply absent from
        // the stream.
        if (data.length == 0) {
            return;
        }

        try {
            buf.write(intToByteArray(fieldID));
            buf.write(intToByteArray(data.length));
            buf.write(data);
        } catch (IOException e) {

            e.printStackTrace();

        }

    }

    public static int writeFieldValue(ByteArrayOutputStream outputBuffer,
                                      int fieldID, String value) throws IOException {
        int ret = 0;
        // A null or empty string writes nothing and returns 0. Otherwise the result is the UTF-8
        // byte count without the 8 header bytes, so "é" returns 2.
        if (value != null && value.length() > 0) {

            outputBuffer.write(BinaryConverter.intToByteArray(fieldID));
            byte valBtyes[]= value.getBytes("utf8");
            outputBuffer.write(BinaryConverter.intToByteArray(valBtyes.length));

            outputBuffer.write(valBtyes,0,valBtyes.length);

            ret = valBtyes.length;
        }
        return ret;
    }

    public static void writeFieldValue(ByteArrayOutputStream outputBuffer,
                                       int fieldID, int value) throws IOException {

        // No length follows the ID, so a reader must know from the ID that the value is 4 bytes (8
        // bytes for the long overload).
        outputBuffer.write(BinaryConverter.intToByteArray(fieldID));
        outputBuffer.write(BinaryConverter.intToByteArray(value));
    }

    public static void writeFieldValue(ByteArrayOutputStream outputBuffer,
                                       int fieldID, long value) throws IOException {


        outputBuffer.write(BinaryConverter.intToByteArray(fieldID));
        outputBuffer.write(BinaryConverter.longToByteArray(value));
    }

    public static int asIntValue(DataInputStream reader, ByteOrder order)
            throws IOException {
        byte[] nameBuffer = new byte[4];
        reader.readFully(nameBuffer);
        Log.v(Tag, "0=" + nameBuffer[0] + "1=" + nameBuffer[1] + "2=" + nameBuffer[2] + "3=" +
                nameBuffer[3]);
        ByteBuffer bytes = ByteBuffer.wrap(nameBuffer);
        // The caller picks the order: bytes 01 00 00 00 read as 1 in little-endian but as 16777216
        // in big-endian, which is what the writers here produce.
        bytes.order(order);

        return bytes.getInt();
    }

    public static String asStringValue(DataInputStream reader, ByteOrder order)
            throws IOException {

        // The prefix honours the order argument, unlike readStringValue, whose readInt is always
        // big-endian.
        int nameLength = asIntValue(reader, order);
        byte[] nameBuffer = readBytes(reader, nameLength);
        return new String(nameBuffer, "utf8");

    }

    /**
     * Reads a utf8 string preceded by its byte length as a big-endian int.
     *
     * @param reader An input stream to read the bytes from.
     * @return The decoded string, or null if reading failed.
     * @throws java.io.IOException If an I/O error occurred.
     */
    public static String readStringValue(DataInputStream reader)
            throws IOException {
        byte[] nameBuffer = null;
        // Any IOException from the prefix or the body, including a negative length rejected by
        // readBytes, is swallowed, and the method returns null.
        try {
            int nameLength = reader.readInt();
            nameBuffer = readBytes(reader, nameLength);
        } catch (EOFException e) {
            // do nothing
        } catch (IOException e) {

        }
        String name = null;
        if (nameBuffer != null) {
            name = new String(nameBuffer, "utf8");
        }
        return name;
    }

    private static byte[] readBytes(DataInputStream reader, int length)
            throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        // The buffer is capped at 8192 bytes, so a huge declared length allocates only as data
        // actually arrives. A length of 0 skips the loop and returns an empty array.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop repeats until remaining is 0. A
            // return of -1 means the stream ended early.
            int n = reader.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
