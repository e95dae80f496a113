/*
 * Array-backed ByteArrayWrapper with separate read and write cursors. Writes always start at index
 * 0, while reads start at the given offset and stop at the given end.
 */
package com.dalsatro.n6platform.util.serializer.wrapper;

import java.nio.charset.Charset;

public class DefaultByteArrayWrapper implements ByteArrayWrapper {
    private final byte[] bytes;
    /**
     * Exclusive end index for reads: canRead and remaining compare it with readIndex, and writes
     * ignore it.
     */
    private final int length;
    private int readIndex;
    private int writeIndex;

    public DefaultByteArrayWrapper(int size) {
        this(new byte[size]);
    }

    public DefaultByteArrayWrapper(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /**
     * For example, bytes of size 10 with readIndex 2 and length 10 gives remaining() of 8.
     */
    public DefaultByteArrayWrapper(byte[] bytes, int readIndex, int length) {
        this.bytes = bytes;
        this.readIndex = readIndex;
        this.length = length;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void write(byte aByte) {
        bytes[writeIndex++] = aByte;
    }

    @Override
    public void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] bytes, int startIndex, int length) {
        // Writes past the array end throw from arraycopy, and writeIndex does not move in that
        // case.
        System.arraycopy(bytes, startIndex, this.bytes, writeIndex, length);
        this.writeIndex += length;
    }

    @Override
    public byte read() {
        return bytes[readIndex++];
    }

    @Override
    public int getPosition() {
        return readIndex;
    }

    @Override
    public void moveReadIndex(int numBytes) {
        readIndex += numBytes;
    }

    @Override
    public String read(int numBytes, Charset charSet) {
        String s = new String(bytes, readIndex, numBytes, charSet);
        moveReadIndex(numBytes);
        return s;
    }

    public boolean canRead() {
        return readIndex < length;
    }

    public int remaining() {
        return length - readIndex;
    }
}
