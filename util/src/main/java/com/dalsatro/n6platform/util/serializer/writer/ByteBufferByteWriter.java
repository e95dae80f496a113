/*
 * ByteWriter that puts bytes at a ByteBuffer's current position and advances it; a full buffer
 * makes put throw BufferOverflowException.
 */
package com.dalsatro.n6platform.util.serializer.writer;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferByteWriter implements ByteWriter {
    private final ByteBuffer byteBuffer;

    public ByteBufferByteWriter(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    @Override
    public void addNull(int count) throws IOException {
        // A run of count nulls becomes one byte holding -count, so addNull(3) writes -3.
        byteBuffer.put(NullEncoding.getNullValue(count));
    }

    @Override
    public void addNullByte(boolean isNull) throws IOException {
        // Single marker byte: -1 for null, 0 for a present value.
        byteBuffer.put(isNull ? NullEncoding.SINGLE_NULL : NullEncoding.NOT_NULL);
    }

    @Override
    public void addByte(byte aByte) throws IOException {
        byteBuffer.put(aByte);
    }

    @Override
    public void add(byte[] bytes) throws IOException {
        add(bytes, 0, bytes.length);
    }

    @Override
    public void add(byte[] bytes, int startIndex, int length) throws IOException {
        byteBuffer.put(bytes, startIndex, length);
    }
}
