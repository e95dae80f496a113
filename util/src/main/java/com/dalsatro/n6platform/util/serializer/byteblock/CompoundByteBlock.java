/*
 * Joins a fixed sequence of child blocks into one block. Its size is the sum of the child sizes,
 * and writing emits each child in array order. Display shows the children separated by commas
 * inside square brackets, e.g. "[1,true]", and an empty array shows as "[]".
 */
package com.dalsatro.n6platform.util.serializer.byteblock;

import java.io.IOException;

public class CompoundByteBlock implements ByteBlock {
    private final ByteBlock[] list;

    /**
     * Keeps the given array itself rather than a copy, so later changes to that array show up in
     * this block.
     */
    public CompoundByteBlock(ByteBlock... list) {
        this.list = list;
    }

    @Override
    public int getSize() {
        int size = 0;
        for (ByteBlock block : list) {
            size += block.getSize();
        }
        return size;
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        for (ByteBlock block : list) {
            block.write(writer);
        }
    }

    @Override
    public void display(StringBuilder stringBuilder) {
        stringBuilder.append('[');
        boolean first = true;
        for (ByteBlock byteBlock : list) {
            if (first) {
                first = false;
            } else {
                stringBuilder.append(',');
            }
            byteBlock.display(stringBuilder);
        }
        stringBuilder.append(']');

    }

    /**
     * Returns the internal array, not a copy.
     */
    public ByteBlock[] getList() {
        return list;
    }
}
