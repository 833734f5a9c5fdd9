/*
 * Reads and writes one typed message record on a data stream: a sequence int, a type byte and a
 * subtype byte, then a payload whose length prefix depends on the type. Types 2, 3 and 5 carry an
 * int length and raw bytes, while types 1, 4, 6, 7 and 9 carry a one-byte length and bytes that
 * read() also turns into trimmed text.
 */
package com.dallaza.client.lib.ads;

import com.dallaza.client.lib.util.UpdateListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class TypedMessage extends StreamRecord {
    private static final String logTag = TypedMessage.class.getSimpleName();

    public int length;
    public byte[] payload;
    public byte subtype;
    public String text;
    public byte type;

    private int sequence;

    /**
     * Reads exactly count bytes in chunks of at most 8192, so a large declared length grows the
     * output only as data actually arrives. A stream that ends early throws EOFException instead
     * of returning a short array.
     */
    private static byte[] readPayload(DataInputStream in, int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(count, 8192));
        byte[] buffer = new byte[8192];
        int remaining = count;
        while (remaining > 0) {
            int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public final DataInputStream read(DataInputStream dataInputStream, UpdateListener updateListener) throws IOException {
        sequence = dataInputStream.readInt();
        type = dataInputStream.readByte();
        subtype = dataInputStream.readByte();
        switch (type) {
            case 2:
            case 3:
            case 5:
                length = dataInputStream.readInt();
                if (length > 0) {
                    payload = readPayload(dataInputStream, length);
                }
                break;
            case 1:
            case 4:
            case 6:
            case 7:
                // The byte is signed, so masking with 0xFF maps it to 0..255; for example, a
                // stored 0xC8 reads as -56 and becomes 200.
                length = dataInputStream.readByte();
                length = length & 0xFF;
                if (length >= 0) {
                    payload = new byte[length];
                    dataInputStream.readFully(payload);
                    // Text is decoded with the platform default charset and loses leading and
                    // trailing whitespace; payload keeps the untrimmed bytes.
                    text = new String(payload).trim();
                }
                break;
            case 9:
                length = dataInputStream.readByte();
                length = length & 0xFF;
                if (length >= 0) {
                    payload = new byte[length];
                    dataInputStream.readFully(payload);
                    text = new String(payload).trim();
                }
                break;
            // Any other type still consumes a one-byte length and its bytes so the stream stays
            // aligned, but it sets no text.
            default:
                length = dataInputStream.readByte();
                length = length & 0xFF;
                if (length > 0) {
                    payload = new byte[length];
                    dataInputStream.readFully(payload);
                }
                break;
        }
        return dataInputStream;
    }

    @Override
    public final DataOutputStream write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(sequence);
        dataOutputStream.writeByte(type);
        dataOutputStream.writeByte(subtype);
        switch (type) {
            case 2:
            case 3:
            case 5:
                // A null payload is written as a zero length. Otherwise length, not
                // payload.length, decides how many bytes go out, so the two must agree.
                if (payload != null) {
                    dataOutputStream.writeInt(length);
                    if (length > 0) {
                        dataOutputStream.write(payload, 0, length);
                    }
                } else {
                    dataOutputStream.writeInt(0);
                }
                break;
            case 1:
            case 4:
            case 6:
            case 7:
            case 9:
            default:
                if (payload != null) {
                    // writeByte keeps only the low eight bits, which matches read's 0xFF mask for
                    // lengths up to 255.
                    dataOutputStream.writeByte(length);
                    if (length > 0) {
                        dataOutputStream.write(payload, 0, length);
                    }
                } else {
                    dataOutputStream.writeByte(0);
                }
                break;
        }
        return dataOutputStream;
    }
}
