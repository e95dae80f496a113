/*
 * A byte block standing for a run of null values, written as one marker byte through the writer.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.byteblock.ByteWriter;

import java.io.IOException;

public class NullByteBlock implements ByteBlock {
    public static final NullByteBlock INSTANCE = new NullByteBlock(1);
    /**
     * Must follow INSTANCE: static fields initialize in textual order, so INSTANCE is set before
     * its size is serialized here.
     */
    public static final ByteBlock NULL_BYTE_BLOCK_SIZE_BYTE_BLOCK = IntegerByteSerializer.INSTANCE
            .toByteBlock(INSTANCE.getSize());

    private final int count;

    public NullByteBlock(int count) {
        this.count = count;
    }

    @Override
    public int getSize() {
        // One byte for any count, because the count is folded into the marker byte.
        return 1;
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        writer.addNull(count);
    }

    @Override
    public void display(StringBuilder stringBuilder) {
        stringBuilder.append("null").append(count > 1 ? "(" + count + ")" : "");
    }
}
