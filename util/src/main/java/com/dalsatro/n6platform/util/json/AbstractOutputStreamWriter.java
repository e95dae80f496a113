/*
 * Base for OutputStreamWriter implementations. It holds the target stream, a byte limit that
 * defaults to Long.MAX_VALUE, and a length counter that subclasses must increase on every write.
 * Flushing passes through to the stream, and the writing time is always 0.
 */
package com.dalsatro.n6platform.util.json;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractOutputStreamWriter implements OutputStreamWriter {

    protected final OutputStream outputStream;
    protected int length;

    protected final long maxBytes;

    protected AbstractOutputStreamWriter(OutputStream outputStream) {
        this(outputStream, Long.MAX_VALUE);
    }

    protected AbstractOutputStreamWriter(OutputStream outputStream, long maxBytes) {
        this.outputStream = outputStream;
        this.maxBytes = maxBytes;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }

    @Override
    public long getMaxBytes() {
        return maxBytes;
    }

    @Override
    public boolean hasRemaining() {
        // The comparison is >=, so a writer that has written exactly maxBytes still reports that
        // room remains.
        return maxBytes >= length;
    }

    @Override
    public long getAndResetWritingTime() {
        return 0;
    }
}
