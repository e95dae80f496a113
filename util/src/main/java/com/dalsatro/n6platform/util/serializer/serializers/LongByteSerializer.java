/*
 * Encodes a long in a variable-length form led by one type byte. Values 0 to 111 fit in the type
 * byte itself as the value plus 16, giving 16 to 127. Any other value gets type 0 to 7 if positive
 * or 8 to 15 if negative, and the type names how many magnitude bytes (1 to 8) follow in
 * big-endian order. Every type byte written lies in 0 to 127.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.byteblock.ByteWriter;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.writer.BaseByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.NullEncoding;

import java.io.IOException;

public class LongByteSerializer extends BaseByteSerializer<Long> {
    public static final LongByteSerializer INSTANCE = new LongByteSerializer();
    static final int SIZE_BYTES = 16;
    static final int SINGLE_BYTE_VALUE_LIMIT = 112;
    static final byte NINT8 = (byte) 8;
    /**
     * Both are indexed by type 0 to 15: byteNeededArray holds the count of magnitude bytes, and
     * decodeByteArray holds that count times 8, in bits.
     */
    private static final int[] byteNeededArray, decodeByteArray;

    static {
        byteNeededArray = new int[SIZE_BYTES];
        byteNeededArray[0] = 1;
        byteNeededArray[1] = 2;
        byteNeededArray[2] = 3;
        byteNeededArray[3] = 4;
        byteNeededArray[4] = 5;
        byteNeededArray[5] = 6;
        byteNeededArray[6] = 7;
        byteNeededArray[7] = 8;
        byteNeededArray[8] = 1;
        byteNeededArray[9] = 2;
        byteNeededArray[10] = 3;
        byteNeededArray[11] = 4;
        byteNeededArray[12] = 5;
        byteNeededArray[13] = 6;
        byteNeededArray[14] = 7;
        byteNeededArray[15] = 8;

        decodeByteArray = new int[SIZE_BYTES];
        decodeByteArray[0] = 8;
        decodeByteArray[1] = 16;
        decodeByteArray[2] = 24;
        decodeByteArray[3] = 32;
        decodeByteArray[4] = 40;
        decodeByteArray[5] = 48;
        decodeByteArray[6] = 56;
        decodeByteArray[7] = 64;
        decodeByteArray[8] = 8;
        decodeByteArray[9] = 16;
        decodeByteArray[10] = 24;
        decodeByteArray[11] = 32;
        decodeByteArray[12] = 40;
        decodeByteArray[13] = 48;
        decodeByteArray[14] = 56;
        decodeByteArray[15] = 64;

    }

    @Override
    public ByteBlock toByteBlock(Long aLong) {
        return aLong == null ? NullByteBlock.INSTANCE : new LongByteBlock(aLong);
    }

    @Override
    public Long fromBytes(byte firstByte, ByteArrayWrapper bytes) {
        if (NullEncoding.isNull(firstByte)) {
            return null;
        }
        // Types 16 and up are single-byte values; e.g. firstByte 20 decodes to 4.
        if (SIZE_BYTES <= firstByte) {
            return (long) firstByte - SIZE_BYTES;
        }
        long retVal = 0;
        // Starts at the shift for the most significant byte and works down in steps of 8. E.g.
        // type 1 reads two bytes and shifts the first by 8, so 0x01 0x2C gives 256 + 44 = 300.
        int pos = decodeByteArray[firstByte] - 8;
        while (pos >= 0) {
            retVal += (long) (bytes.read() & 0xff) << pos;
            pos -= 8;
        }
        if (NINT8 <= firstByte) {
            retVal *= -1;
        }
        return retVal;

    }

    private static class LongByteBlock implements ByteBlock {
        private final long l;
        private final boolean negative;
        private final int size;
        private final byte type;
        private final byte[] byteArray;

        /**
         * Builds the magnitude's 8 big-endian bytes, then keeps only those from the most
         * significant nonzero byte onward. Example: 300 = 0x012C has nonzero bytes at i 0 and 1,
         * so arraySize becomes 2, type 1 and size 3. -5 has one byte, so it gets type 8 and the
         * bytes 8, 5.
         */
        LongByteBlock(long longValue) {
            negative = longValue < 0;
            l = Math.abs(longValue);
            // 112 is the first non-negative value too large for the single-byte form.
            if (negative || SINGLE_BYTE_VALUE_LIMIT <= longValue) {
                byteArray = new byte[8];
                long tmpL = l;
                int arraySize = 0;
                for (int i = 0; i <= 7; i++) {
                    byteArray[7 - i] = (byte) tmpL;
                    tmpL >>= 8;
                    if (byteArray[7 - i] != 0) {
                        arraySize = i;
                    }
                }
                arraySize++;
                type = (byte) (negative ? arraySize + NINT8 - 1 : arraySize - 1);
                size = arraySize + 1;
            } else {
                type = (byte) (longValue + SIZE_BYTES);
                byteArray = null;
                size = 1;
            }
        }

        @Override
        public int getSize() {
            return size;
        }

        @Override
        public void write(ByteWriter writer) throws IOException {
            writer.addByte(type);
            // Only the multi-byte forms have a payload: the last byteNeededArray[type] bytes of
            // the 8-byte array.
            if (type < SIZE_BYTES) {
                writer.add(byteArray, 8 - byteNeededArray[type], byteNeededArray[type]);
            }
        }

        @Override
        public void display(StringBuilder stringBuilder) {
            stringBuilder.append(negative ? "-" : "").append(l);
        }
    }

    public int bytesNeeded(byte type) {
        if (SIZE_BYTES <= type) {
            return 0;
        } else {
            return byteNeededArray[type];
        }
    }
}
