package com.dallaza.client.lib.ads;

import com.dallaza.client.lib.util.UpdateListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>
 * This class provides the abstract base implementation of records that are read from and
 * written to a data stream.
 * </p>
 */

public abstract class StreamRecord
{
    /**
     * <p>
     * Populates this instance from the given stream
     * </p>
     * 
     * @param i The stream to read from
     * @param listener The object listening for load completion
     * @return The stream that was read from
     */
    public abstract DataInputStream read(DataInputStream i, UpdateListener listener) throws IOException;
    
    /**
     * <p>
     * Writes this instance to the given stream
     * </p>
     * 
     * @param o The stream to write to
     * @return The stream that was written to
     */
    public abstract DataOutputStream write(DataOutputStream o) throws IOException;
}
