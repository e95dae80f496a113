/*
 * Serializes strings as a length prefix, encoded by the integer serializer, followed by the UTF-8
 * bytes. Reading decodes that prefix and then reads that many bytes. A null string is written as
 * the null block instead.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.byteblock.ByteWriter;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.wrapper.DefaultByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.wrapper.WrappableByteBlock;
import com.dalsatro.n6platform.util.serializer.writer.BaseByteSerializer;

import java.io.IOException;
import java.nio.charset.Charset;

public class StringByteSerializer extends BaseByteSerializer<String> {
    public static final StringByteSerializer INSTANCE = new StringByteSerializer();
    private static final Charset CHARSET = Charset.forName("UTF-8");
    private static final IntegerByteSerializer integerByteSerializer = IntegerByteSerializer.INSTANCE;

    @Override
    public ByteBlock toByteBlock(String value) {
        // Null needs its own block because the StringByteBlock constructor calls value.getBytes,
        // which would throw on null.
        return value == null ? NullByteBlock.INSTANCE : new StringByteBlock(value);
    }

    @Override
    public String fromBytes(byte firstByte, ByteArrayWrapper bytes) {
        // The length is decoded from firstByte plus the wrapper, so strings share the integer
        // serializer's encoding for their prefix.
        Integer length = integerByteSerializer.fromBytes(firstByte, bytes);
        // A null length means a null was written, so no payload bytes are read.
        return length == null ? null : bytes.read(length, CHARSET);
    }

    private static class StringByteBlock implements WrappableByteBlock {
        private final byte[] bytes;
        private final ByteBlock sizeBlock;

        /**
         * The UTF-8 length is a byte count, not a char count: "é" is one char but two bytes.
         */
        private StringByteBlock(String value) {
            this.bytes = value.getBytes(CHARSET);
            // The prefix block is built once here, so getSize and write always agree on its size.
            this.sizeBlock = integerByteSerializer.toByteBlock(bytes.length);
        }

        @Override
        public int getSize() {
            return sizeBlock.getSize() + bytes.length;
        }

        @Override
        public void write(ByteWriter writer) throws IOException {
            // The prefix goes before the payload, in the same order fromBytes reads them back.
            sizeBlock.write(writer);
            writer.add(bytes);
        }

        @Override
        public void display(StringBuilder stringBuilder) {
            // The original String is not kept, so the stored bytes are decoded again for display.
            stringBuilder.append('"').append(new String(bytes, CHARSET)).append('"');
        }

        @Override
        public ByteArrayWrapper wrapBytes() {
            // Only the payload is wrapped, without the size prefix.
            return new DefaultByteArrayWrapper(bytes);
        }
    }
}
