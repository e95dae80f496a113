/*
 * Adapts a ByteBuffer to ByteArrayWrapper. Reads, writes and skips all move the buffer's one
 * shared position, so writing and then reading needs the caller to reposition the buffer in
 * between.
 */
package com.dalsatro.n6platform.util.serializer.wrapper;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ByteBufferByteArrayWrapper implements ByteArrayWrapper {
    private final ByteBuffer byteBuffer;

    public ByteBufferByteArrayWrapper(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    @Override
    public byte[] getBytes() {
        // Only works for buffers with an accessible backing array, and returns the whole array
        // regardless of position or limit.
        return byteBuffer.array();
    }

    @Override
    public void write(byte aByte) {
        byteBuffer.put(aByte);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        byteBuffer.put(bytes, offset, length);
    }

    @Override
    public void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    @Override
    public byte read() {
        return byteBuffer.get();
    }

    @Override
    public void moveReadIndex(int numBytes) {
        byteBuffer.position(byteBuffer.position() + numBytes);
    }

    @Override
    public String read(int numBytes, Charset charSet) {
        byte[] bytes = new byte[numBytes];
        // Throws BufferUnderflowException and transfers nothing if fewer than numBytes remain.
        byteBuffer.get(bytes);
        return new String(bytes, charSet);
    }

    @Override
    public boolean canRead() {
        return byteBuffer.remaining() > 0;
    }

    @Override
    public int getPosition() {
        return byteBuffer.position();
    }

    @Override
    public int remaining() {
        return byteBuffer.remaining();
    }
}
