/*
 * Wraps the socket's streams once each in filters that count the bytes passing through. The
 * counters cover the whole life of the socket and are never reset.
 */
package com.zoho.instrument.sql;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket whose streams count the bytes that pass, so that an SQLCall can record what its query
 * read and wrote.
 */
public class MeteredSocket extends Socket {
    /**
     * Volatile, so that a thread other than the one doing the I/O can read current counts.
     */
    private volatile long bytesRead;
    private volatile long bytesWritten;
    private InputStream in;
    private OutputStream out;

    public MeteredSocket(String host, int port) throws IOException {
        super(host, port);
    }

    /**
     * Synchronized and lazy, so every caller shares the one counting wrapper. Example:
     * readNBytes(8) on it adds 8 to bytesRead.
     */
    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (in == null) {
            in = new FilterInputStream(super.getInputStream()) {
                @Override
                public int read() throws IOException {
                    int b = super.read();
                    // End of stream (-1) is not counted.
                    if (b >= 0) {
                        bytesRead++;
                    }
                    return b;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    // A result of 0 or -1 adds nothing.
                    if (n > 0) {
                        bytesRead += n;
                    }
                    return n;
                }
            };
        }
        return in;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (out == null) {
            out = new FilterOutputStream(super.getOutputStream()) {
                @Override
                public void write(int b) throws IOException {
                    // Inside this subclass, out is FilterOutputStream's own field, the socket's
                    // raw stream, not the enclosing socket's wrapper, so each byte is counted
                    // once.
                    out.write(b);
                    bytesWritten++;
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    bytesWritten += len;
                }
            };
        }
        return out;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }
}
