/*
 * Buffers a stream and, after each read that returns data, reports the running total of bytes
 * handed to the caller to an UpdateListener; HttpConnection.receive installs it only when a
 * progress listener is supplied.
 */
package com.dallaza.client.lib.http;

import com.dallaza.client.lib.util.UpdateListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ProgressInputStream extends BufferedInputStream {
    
    private HttpConnection owner;
    
    private InputStream source;
    
    private final UpdateListener progress;
    /**
     * Cumulative and never reset, so two 512-byte reads report 512 and then 1024.
     */
    private int count = 0;
    
    ProgressInputStream(HttpConnection aOwner, InputStream aSource, UpdateListener aProgress) {
        super(aSource);
        owner = aOwner;
        progress = aProgress;
        source = aSource;
    }

    /**
     * Delegate to the wrapped InputStream, and update the listener with the byte count.
     */
    public final int read() throws IOException {
        int n = super.read();
        
        // End of stream (-1) is neither counted nor reported.
        if (n >= 0) {
            count++;
            progress.onProgress(count);
        }
        return n;
    }

    public final int read(byte[] b) throws IOException {
        // The inherited read(byte[]) would go through this class's three-argument read, which
        // counts the bytes too.
        int n = super.read(b, 0, b.length);
        
        if (n > 0) {
            count += n;
            progress.onProgress(count);
        }
        return n;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);

        if (n > 0) {
            count += n;
            progress.onProgress(count);
        }
        return n;
    }
}
