package com.dalsatro.n6platform.util.serializer.writer;

/**
 * encoding is -count For example if a null is considered first, the count = 1, lookup value = -1
 */
public class NullEncoding {
    public static final byte SINGLE_NULL = -1;
    public static final byte NOT_NULL = 0;

    private NullEncoding() {
    }

    /**
     * Count must be 1 to 128 to stay negative: 128 gives -128, 129 wraps to 127, and 0 gives
     * NOT_NULL.
     */
    public static byte getNullValue(int count) {
        return (byte) -count;
    }

    public static int getNullValueCount(byte firstByte) {
        // Inverse of getNullValue: -3 gives 3, any non-negative byte gives 0.
        return firstByte >= 0 ? 0 : -firstByte;
    }

    public static boolean isNull(byte firstByte) {
        return firstByte < 0;
    }
}
