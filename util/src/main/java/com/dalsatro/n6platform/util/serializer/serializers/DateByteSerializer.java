/*
 * Encodes a Date as its millisecond time through LongByteSerializer, so a Date takes the same
 * bytes as that long; null maps to a null Long and back.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.writer.BaseByteSerializer;

import java.util.Date;

public class DateByteSerializer extends BaseByteSerializer<Date> {
    private final LongByteSerializer longByteSerializer = LongByteSerializer.INSTANCE;
    public static final DateByteSerializer INSTANCE = new DateByteSerializer();

    @Override
    public ByteBlock toByteBlock(Date date) {
        // Example: the epoch instant has time 0, which encodes as the single byte 16.
        return longByteSerializer.toByteBlock(date == null ? null : date.getTime());
    }

    @Override
    public Date fromBytes(byte firstByte, ByteArrayWrapper bytes) {
        Long asLong = longByteSerializer.fromBytes(firstByte, bytes);
        return asLong == null ? null : new Date(asLong);
    }
}
