/*
 * Encodes an Integer through LongByteSerializer after widening it to long, so ints share the long
 * wire format. Decoding narrows with intValue, which keeps only the low 32 bits of a larger value.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.writer.BaseByteSerializer;

public class IntegerByteSerializer extends BaseByteSerializer<Integer> {
    public static final IntegerByteSerializer INSTANCE = new IntegerByteSerializer();
    private final LongByteSerializer longByteSerializer = LongByteSerializer.INSTANCE;

    @Override
    public ByteBlock toByteBlock(Integer integer) {
        return integer == null ? NullByteBlock.INSTANCE : longByteSerializer.toByteBlock(Long.valueOf(integer));
    }

    @Override
    public Integer fromBytes(byte firstByte, ByteArrayWrapper bytes) {
        Long aLong = longByteSerializer.fromBytes(firstByte, bytes);
        return aLong == null ? null : aLong.intValue();
    }

    /**
     * Number of payload bytes that follow a type byte; 0 for the one-byte forms that hold 0 to
     * 111.
     */
    public int bytesNeeded(byte type) {
        return longByteSerializer.bytesNeeded(type);
    }
}
