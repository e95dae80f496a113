/*
 * Passes ByteBlocks through unchanged when encoding. When decoding it ignores firstByte and wraps
 * whatever bytes.getBytes() returns in a SimpleByteBlock.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.writer.BaseByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.SimpleByteBlock;

public class IdentityByteSerializer extends BaseByteSerializer<ByteBlock> {
    public static final IdentityByteSerializer INSTANCE = new IdentityByteSerializer();

    /**
     * A null is returned as given, not replaced by the null block.
     */
    @Override
    public ByteBlock toByteBlock(ByteBlock byteBlock) {
        return byteBlock;
    }

    @Override
    public ByteBlock fromBytes(byte firstByte, ByteArrayWrapper bytes) {
        return new SimpleByteBlock(bytes.getBytes());
    }
}
