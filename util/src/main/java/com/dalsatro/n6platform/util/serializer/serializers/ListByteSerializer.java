/*
 * Encodes a List as its size followed by the elements in iteration order, with runs of nulls
 * packed into null blocks of up to 128 each. Decoding reads the size, then reads elements and null
 * runs until that many slots are filled, and returns an ArrayList.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.byteblock.CompoundByteBlock;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.writer.BaseByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.ByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.NullEncoding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListByteSerializer<T> extends BaseByteSerializer<List<T>> {

    private static final IntegerByteSerializer integerByteSerializer = IntegerByteSerializer.INSTANCE;
    private final ByteSerializer<T> byteSerializer;

    public ListByteSerializer(ByteSerializer<T> byteSerializer) {
        this.byteSerializer = byteSerializer;
    }

    protected ByteBlock serialize(T t) {
        return byteSerializer.toByteBlock(t);
    }

    @Override
    public ByteBlock toByteBlock(List<T> list) {
        if (list == null) {
            return NullByteBlock.INSTANCE;
        }
        // One slot for the size plus one per element is the most ever needed, since null runs only
        // lower the count; the array is trimmed afterwards.
        ByteBlock[] elements = new ByteBlock[list.size() + 1];
        elements[0] = integerByteSerializer.toByteBlock(list.size());
        int nullCount = 0;
        int index = 1;
        // Example: [x, null, null, null, y] gives [size 5, X, Null(3), Y].
        for (T object : list) {
            if (object == null && nullCount < 128) { // a single null block covers a run of up to 128 nulls
                nullCount++;
            } else {
                if (nullCount > 0) {
                    elements[index++] = new NullByteBlock(nullCount);
                    nullCount = 0;
                }
                // A null reaches this point only when the run has hit 128: Null(128) was just
                // flushed, and this null starts a new run.
                if (object == null) {
                    nullCount++;
                } else {
                    elements[index++] = byteSerializer.toByteBlock(object);
                }
            }
        }
        if (nullCount > 0) {
            elements[index++] = new NullByteBlock(nullCount);
        }
        if (index < elements.length) {
            elements = Arrays.copyOf(elements, index);
        }
        return new CompoundByteBlock(elements);
    }

    @Override
    public List<T> fromBytes(byte firstByte, ByteArrayWrapper bytes) {
        List<T> list = new ArrayList<T>();
        // The size is decoded before the null test; a negative firstByte is taken as a null list,
        // and the size is then discarded.
        Integer length = integerByteSerializer.fromBytes(firstByte, bytes);
        if (firstByte >= 0) {
            int index = 0, nullCount = 0;
            while (index < length) {
                    byte next;
                    if (nullCount > 0) {
                        list.add(null);
                        nullCount--;
                        index++;
                    } else {

                        next = bytes.read();
                        // A nonzero count marks a null run; those nulls are added on later
                        // iterations, each one counted toward the size.
                        nullCount = NullEncoding.getNullValueCount(next);
                        if (nullCount == 0) {
                            list.add(byteSerializer.fromBytes(next, bytes));
                            index++;
                        }
                    }
            }
        } else {
            return null;
        }
        return list;
    }
}
