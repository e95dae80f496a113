/*
 * Serializes a fixed-length Object array in which element i is handled by serializer i, packing
 * runs of null elements into single null blocks. Encoding yields a plain CompoundByteBlock, or a
 * NullableCompoundByteBlock with a leading marker byte when nullable is set. Decoding walks the
 * serializers in order and expands null runs back into null slots. A decoding failure is rethrown
 * with the compound's name and the index that failed.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.byteblock.CompoundByteBlock;
import com.dalsatro.n6platform.util.serializer.byteblock.NullableCompoundByteBlock;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.writer.BaseByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.ByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.NullEncoding;

import java.util.Arrays;

public class CompoundByteSerializer extends BaseByteSerializer<Object[]> {

    protected final ByteSerializer<?>[] serializers;
    protected final boolean nullable;
    private final String name;

    public CompoundByteSerializer(ByteSerializer<?>[] serializers, boolean nullable, String name) {
        this.serializers = serializers;
        this.nullable = nullable;
        this.name = name;
    }

    /**
     * objects is indexed in step with serializers, so it must not be longer. Example: [a, null,
     * null, b] gives [A, Null(2), B], and the array is then trimmed to the blocks actually used.
     */
    public ByteBlock[] asByteBlocks(Object[] objects) {
        ByteBlock[] blocks = new ByteBlock[objects.length];
        int nullCount = 0;
        int index = 0;
        for (int i = 0; i < objects.length; i++) {
            Object object = objects[i];
            if (object == null && nullCount < 128) { // a single null block covers a run of up to 128 nulls
                nullCount++;
            } else {
                if (nullCount > 0) {
                    blocks[index++] = new NullByteBlock(nullCount);
                    nullCount = 0;
                }
                // A null reaches this point only when the run has hit 128: Null(128) was just
                // flushed above, and this null starts a new run of one.
                if (object == null) {
                    nullCount++;
                } else {
                    blocks[index++] = ((ByteSerializer) serializers[i]).toByteBlock(object);
                }
            }
        }
        if (nullCount > 0) {
            blocks[index++] = new NullByteBlock(nullCount);
        }
        if (index < blocks.length) {
            return Arrays.copyOf(blocks, index);
        }
        return blocks;
    }

    @Override
    public ByteBlock toByteBlock(Object[] objects) {
        if (objects == null) {
            return NullByteBlock.INSTANCE;
        }
        ByteBlock[] blocks = asByteBlocks(objects);
        return nullable ? new NullableCompoundByteBlock(blocks) : new CompoundByteBlock(blocks);
    }

    @Override
    public Object[] fromBytes(byte firstByte, ByteArrayWrapper bytes) {
        // A negative first byte means the whole array is null. This is checked only when nullable,
        // because otherwise firstByte belongs to element 0.
        if (nullable && firstByte < 0) {
            return null;
        }
        int index = 0;
        int nullCount = 0;
        Object[] objects = new Object[serializers.length];
        while (index < serializers.length) {
            if (nullCount > 0) {
                objects[index++] = null;
                nullCount--;
            } else {
                byte next;
                // When not nullable, firstByte is element 0's own lead byte. When nullable,
                // firstByte was the marker, so every element byte is read from the stream.
                if (index == 0 && !nullable) {
                    next = firstByte;
                } else {
                    next = bytes.read();
                }
                // A nonzero count means next encoded a run of nulls; those slots are filled on the
                // following iterations without reading more bytes.
                nullCount = NullEncoding.getNullValueCount(next);
                if (nullCount == 0) {
                    try {
                        objects[index] = serializers[index].fromBytes(next, bytes);
                        index++;
                    } catch (RuntimeException e) {
                        throw new RuntimeException("MIBIS compound type deserialization failed for " + name + " at index " + index, e);
                    }
                }
            }
        }
        return objects;
    }

}
