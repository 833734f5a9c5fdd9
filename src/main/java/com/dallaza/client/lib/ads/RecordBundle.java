/*
 * Reads and writes a bundle: an int node id, a node type byte and a short delay, then a
 * count-prefixed list of TypedMessage records and a count-prefixed list of TextRecords. read()
 * builds new vectors and passes the listener to each message. write() emits the same layout using
 * the vectors' sizes.
 */
package com.dallaza.client.lib.ads;

import com.dallaza.client.lib.util.UpdateListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>
 * This class provides a bundle of message records and text records read from and written to a
 * data stream.
 * </p>
 */

public final class RecordBundle extends StreamRecord
{
	/** The node id */
	public int nodeId;
	/** The node type, 1 to 15 */
	public byte type;
	/** The delay value of the bundle */
	public short delay;
	/** The number of message records returned */
	private byte itemCount;
	/** The message records */
	public Vector itemRecords;
	/** The number of text records returned */
	private byte textCount;
	/** The text records */
	public Vector textRecords;

	/**
	 * <p>
	 * Reads this instance from a stream that corresponds to the document binary format specification
	 * </p>
	 * 
	 * @param i The stream to read from
     * @param listener The object listening for load completion
	 */
    @Override
    public final DataInputStream read(final DataInputStream i, final UpdateListener listener) throws IOException
    {
		// Read the node id
		nodeId = i.readInt();

		// Read the node type
		type = i.readByte();

		// Read the delay 
		delay = i.readShort();

		// Read the message count
		itemCount = i.readByte();
		
		// Read the message records
        itemRecords = new Vector();
		// The count is a signed byte, so only 0 to 127 records are read. A count above 127 comes
		// out negative and the loop does not run.
		for (int rec = 0; rec < itemCount; ++rec)
		{
            // Each record reads its own bytes from the shared stream, so the records must be read
            // in stream order for the text count after them to line up.
            TypedMessage message = new TypedMessage();
            message.read(i, listener);
            itemRecords.addElement(message);
		}

		// Read the text count
		textCount = i.readByte();

		// Read the text records
        textRecords = new Vector();
		// Text records follow the last message record directly, with their own signed-byte count.
		for (int rec = 0; rec < textCount; ++rec)
		{
            TextRecord record = new TextRecord();
            record.read(i, listener);
            textRecords.addElement(record);
		}

        // The stream is returned positioned just after the last text record.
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
		// Write the node id
		o.writeInt(nodeId);

		// Write the node type
		o.writeByte(type);
		
		// Write the delay
		o.writeShort(delay);

		// Write the message count; a bundle that was never read has no vectors and writes none
		itemCount = (byte) (itemRecords == null ? 0 : itemRecords.size());
		o.writeByte(itemCount);
		
		// Write the message records
		for (int rec = 0; rec < itemCount; ++rec)
		{
            ((TypedMessage)itemRecords.elementAt(rec)).write(o);
		}

		// Write the text count
		textCount = (byte) (textRecords == null ? 0 : textRecords.size());
		o.writeByte(textCount);
		
		// Write the text records
		for (int txt = 0; txt < textCount; ++txt)
		{
			((TextRecord)textRecords.elementAt(txt)).write(o);
		}

        return o;
    }
}
