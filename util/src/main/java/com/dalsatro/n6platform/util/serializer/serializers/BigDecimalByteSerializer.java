/*
 * Encodes a BigDecimal as three values in a row: its scale, then the byte length of its unscaled
 * value (both as integers), then the unscaled value's two's-complement big-endian bytes from
 * BigInteger.toByteArray. Decoding reads them back in the same order.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.byteblock.CompoundByteBlock;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.writer.BaseByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.NullEncoding;
import com.dalsatro.n6platform.util.serializer.writer.SimpleByteBlock;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

public class BigDecimalByteSerializer extends BaseByteSerializer<BigDecimal> {
    public static final BigDecimalByteSerializer INSTANCE = new BigDecimalByteSerializer();

    @Override
    public ByteBlock toByteBlock(BigDecimal bigDecimal) {
        if (bigDecimal == null) {
            return NullByteBlock.INSTANCE;
        } else {
            // Example: 12.34 has unscaled value 1234 = 0x04D2 and scale 2, which gives the scale,
            // the length 2, then the bytes 0x04 0xD2.
            byte[] bytes = bigDecimal.unscaledValue().toByteArray();
            return new CompoundByteBlock(
                    IntegerByteSerializer.INSTANCE.toByteBlock(bigDecimal.scale()),
                    IntegerByteSerializer.INSTANCE.toByteBlock(bytes.length),
                    new SimpleByteBlock(bytes)
            );
        }
    }

    @Override
    public BigDecimal fromBytes(byte firstByte, ByteArrayWrapper bytes) {
        if (NullEncoding.isNull(firstByte)) {
            return null;
        }
        // The caller has already read the scale's lead byte as firstByte; the length is then a
        // full value read from the stream.
        Integer scale = IntegerByteSerializer.INSTANCE.fromBytes(firstByte, bytes);
        int length = IntegerByteSerializer.INSTANCE.fromBytes(bytes);
        if (length < 0) {
            throw new IllegalArgumentException("Invalid BigDecimal byte length: " + length);
        }
        // Copies exactly length bytes; BigInteger restores the sign from the top bit of the first
        // byte.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            buffer.write(bytes.read());
        }
        byte[] actualBytes = buffer.toByteArray();
        return new BigDecimal(new BigInteger(actualBytes), scale);
    }

}
