/*
 * Reads and writes a text record made of a code byte, a text preceded by a one-byte unsigned
 * length, and a four-byte int value. The text is converted with the platform default charset in
 * both directions. matchesCode translates an external code into the record's code space and
 * compares it with the stored code.
 */
package com.dallaza.client.lib.ads;

import com.dallaza.client.lib.util.UpdateListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>
 * This class provides a coded text fragment with an associated value.
 * </p>
 */

public final class TextRecord extends StreamRecord
{
    /** The type code associated with the text */
    public byte code;
    /** The text */
    public String text;
    /** The value associated with the text */
    public int value;
    
	/**
	 * <p>
	 * Reads this instance from a stream that corresponds to the document binary format specification
	 * </p>
	 * 
	 * @param i The stream to read from
	 */
    @Override
    public final DataInputStream read(final DataInputStream i, 
	                                  final UpdateListener listener) throws IOException
    {
        // Read the code which indicates what the text is
        code = i.readByte();

		// Read the text
		byte[] buff = new byte[i.readByte() & 0xff];
		// The length byte is masked with 0xff, so it reads as 0 to 255; 0xC8 means 200, not -56.
		// readFully blocks until that many bytes arrive or throws EOFException.
		i.readFully(buff);
		text = new String(buff);
		
		// Read the value
		value = i.readInt();
        
        return i;
    }

	/**
	 * <p>
	 * Writes this instance to a stream that corresponds to the document binary format specification
	 * </p>
	 * 
	 * @param o The stream to write to
	 */
    @Override
    public final DataOutputStream write(final DataOutputStream o) throws IOException
    {
		o.writeByte(code);
		if (text != null) {
			// The prefix counts bytes, not characters, and holds at most 255, so only the first
			// 255 encoded bytes are written.
			byte[] b = text.getBytes();
			int n = Math.min(b.length, 255);
			o.writeByte(n);
			o.write(b, 0, n);
		} else {
			// A null text is written as length zero, so it reads back as "" rather than null.
			o.writeByte(0);
		}
		o.writeInt(value);

        return o;
    }
    
    /**
     * <p>
     * Identifies if this instance applies to the given code
     * </p>
     * 
     * @param c the code to check
     * @return  True if this instance applies, false otherwise
     */
    public final boolean matchesCode(final int c)
    {
        // Inputs 7 to 16 map to 0 to 9, 17 to 14 and 18 to 15. For example, matchesCode(17) is
        // true only when code is 14. Any other input stays -1 and never matches, even if code is
        // -1.
        int mappedCode = -1;
        switch (c)
        {
            case 7:
                mappedCode = 0;
                break;
            case 8:
                mappedCode = 1;
                break;
            case 9:
                mappedCode = 2;
                break;
            case 10:
                mappedCode = 3;
                break;
            case 11:
                mappedCode = 4;
                break;
            case 12:
                mappedCode = 5;
                break;
            case 13:
                mappedCode = 6;
                break;
            case 14:
                mappedCode = 7;
                break;
            case 15:
                mappedCode = 8;
                break;
            case 16:
                mappedCode = 9;
                break;
            case 17:
                mappedCode = 14;
                break;
            case 18:
                mappedCode = 15;
                break;
			default:
				break;
        }
        
        // Do the codes match?
        return (mappedCode != -1) && (mappedCode == code);
	}
}
