/*
 * Encodes a Boolean as one byte, 0 for true and 1 for false, using two shared blocks; null becomes
 * the shared null block.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.byteblock.ByteWriter;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.writer.BaseByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.NullEncoding;

import java.io.IOException;

public class BooleanByteSerializer extends BaseByteSerializer<Boolean> {
    /**
     * TRUE is 0 and FALSE is 1. Decoding compares only with TRUE, so any non-null byte other than
     * 0 reads back as false.
     */
    private static final byte TRUE = (byte) 0, FALSE = (byte) 1;
    private static final ByteBlock
            TRUE_BOOLEAN_BYTE_BLOCK = new BooleanByteBlock(true),
            FALSE_BOOLEAN_BYTE_BLOCK = new BooleanByteBlock(false);
    public static final BooleanByteSerializer INSTANCE = new BooleanByteSerializer();

    /**
     * Returns the same block instance for every true and for every false.
     */
    @Override
    public ByteBlock toByteBlock(Boolean aBoolean) {
        if (aBoolean == null) {
            return NullByteBlock.INSTANCE;
        } else {
            return aBoolean ? TRUE_BOOLEAN_BYTE_BLOCK : FALSE_BOOLEAN_BYTE_BLOCK;
        }
    }

    /**
     * firstByte is the whole encoding; no further bytes are read from the stream.
     */
    @Override
    public Boolean fromBytes(byte firstByte, ByteArrayWrapper bytes) {
        if (NullEncoding.isNull(firstByte)) {
            return null;
        }
        return firstByte == TRUE;
    }

    /**
     * One-byte block that displays the words true or false rather than the byte it writes.
     */
    private static class BooleanByteBlock implements ByteBlock {
        private final boolean booleanValue;

        private BooleanByteBlock(boolean value) {
            this.booleanValue = value;
        }

        @Override
        public int getSize() {
            return 1;
        }

        @Override
        public void write(ByteWriter writer) throws IOException {
            writer.addByte(booleanValue ? TRUE : FALSE);
        }

        @Override
        public void display(StringBuilder stringBuilder) {
            stringBuilder.append(booleanValue ? "true" : "false");
        }
    }
}
