/*
 * ByteWriter over a fixed-size array wrapper, with static helpers that size the array exactly from
 * the blocks' getSize values and then write the blocks into it in order.
 */
package com.dalsatro.n6platform.util.serializer.writer;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.byteblock.ByteWriter;
import com.dalsatro.n6platform.util.serializer.wrapper.DefaultByteArrayWrapper;

import java.io.IOException;

public class DefaultByteWriter implements ByteWriter {
    private final DefaultByteArrayWrapper byteArrayWrapper;

    public DefaultByteWriter(int size) {
        this.byteArrayWrapper = new DefaultByteArrayWrapper(size);
    }

    @Override
    public void addNull(int count) {
        // A null run becomes one byte of -count, as in the other writers.
        byteArrayWrapper.write(NullEncoding.getNullValue(count));
    }

    public DefaultByteArrayWrapper getByteWrapper() {
        return byteArrayWrapper;
    }

    @Override
    public void addNullByte(boolean isNull) {
        byteArrayWrapper.write(isNull ? NullEncoding.SINGLE_NULL : NullEncoding.NOT_NULL);
    }

    @Override
    public void addByte(byte aByte) {
        byteArrayWrapper.write(aByte);
    }

    @Override
    public void add(byte[] bytes) throws IOException {
        byteArrayWrapper.write(bytes);
    }

    @Override
    public void add(byte[] bytes, int startIndex, int length) throws IOException {
        byteArrayWrapper.write(bytes, startIndex, length);
    }

    public static byte[] getBytes(ByteBlock... byteBlocks) {
        try {
            int size = 0;
            for (ByteBlock byteBlock : byteBlocks) {
                size += byteBlock.getSize();
            }
            // The array is exactly the summed size, so blocks of size 1 and 4 give 5 bytes. A
            // block that writes more than it reports makes the write throw, and one that writes
            // less leaves trailing zero bytes.
            DefaultByteWriter defaultByteWriter = new DefaultByteWriter(size);
            for (ByteBlock byteBlock : byteBlocks) {
                byteBlock.write(defaultByteWriter);
            }
            return defaultByteWriter.byteArrayWrapper.getBytes();
        } catch (Throwable t) {
            // Any throwable, including a checked IOException from write, is rethrown wrapped in an
            // unchecked RuntimeException.
            throw new RuntimeException(t);
        }
    }

    public static <T> byte[] getBytes(T data, ByteSerializer<T> serializer) {
        return getBytes(serializer.toByteBlock(data));
    }
}
