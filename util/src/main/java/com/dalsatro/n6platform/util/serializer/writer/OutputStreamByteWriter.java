/*
 * ByteWriter that streams bytes straight to an OutputStream; the stream stays open until close is
 * called, which closes the wrapped stream itself.
 */
package com.dalsatro.n6platform.util.serializer.writer;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteWriter;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamByteWriter implements ByteWriter {
    private final OutputStream outputStream;

    public OutputStreamByteWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void addNull(int count) throws IOException {
        // OutputStream.write(int) keeps only the low eight bits, so a marker of -count, such as -3
        // for three nulls, goes out as the byte 0xFD.
        outputStream.write(NullEncoding.getNullValue(count));
    }

    @Override
    public void addNullByte(boolean isNull) throws IOException {
        outputStream.write(isNull ? NullEncoding.SINGLE_NULL : NullEncoding.NOT_NULL);
    }

    @Override
    public void addByte(byte aByte) throws IOException {
        outputStream.write(aByte);
    }

    @Override
    public void add(byte[] bytes) throws IOException {
        add(bytes, 0, bytes.length);
    }

    @Override
    public void add(byte[] bytes, int startIndex, int length) throws IOException {
        outputStream.write(bytes, startIndex, length);
    }

    /**
     * Passes through to the wrapped stream so that buffered bytes reach their target.
     */
    public void flush() throws IOException {
        outputStream.flush();
    }

    public void close() throws IOException {
        outputStream.close();
    }
}
