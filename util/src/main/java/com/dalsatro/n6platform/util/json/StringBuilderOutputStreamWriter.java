/*
 * Collects all written text in a StringBuilder and counts chars in length, so it can be read back
 * with asString or toString or passed on to an optional OutputStream. Byte arrays are decoded with
 * the platform default charset. flush encodes as UTF-8 only the text added since the previous
 * flush, which flushedLength tracks, and without a stream it does nothing.
 */
package com.dalsatro.n6platform.util.json;

import java.io.IOException;
import java.io.OutputStream;

public class StringBuilderOutputStreamWriter extends AbstractOutputStreamWriter {

    private final StringBuilder stringBuilder = new StringBuilder();

    private int flushedLength = 0;

    public StringBuilderOutputStreamWriter(OutputStream outputStream) {
        super(outputStream);
    }

    public StringBuilderOutputStreamWriter(OutputStream outputStream, long maxBytes) {
        super(outputStream, maxBytes);
    }

    @Override
    public void write(String b) throws IOException {
        stringBuilder.append(b);
        // length counts UTF-16 chars, not encoded bytes, so a character outside ASCII adds 1 here
        // but more than one byte to the stream.
        length += b.length();
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(new String(b));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        write(new String(b, off, len));
    }

    @Override
    public void write(int i) throws IOException {
        // The int is cast to char, so only its low 16 bits are kept, and each call adds exactly 1
        // to length.
        stringBuilder.append((char) i);
        length += 1;
    }

    @Override
    public void flush() throws IOException {
        // only flush if an outputStream is set
        if (outputStream != null) {
            // The buffer is kept; each flush sends only what was added since the last flush.
            outputStream.write(stringBuilder.substring(flushedLength).getBytes("UTF-8"));
            flushedLength = stringBuilder.length();
            outputStream.flush();
        }
    }

    public String asString() {
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return stringBuilder.toString();
    }
}
