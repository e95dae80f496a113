/*
 * Holds an immutable signed decimal as a sign flag, two non-negative long mantissa parts and a
 * scale, where lo is capped at 17 decimal digits and precision counts hi's digits on top of those
 * 17 places. The public constructor builds ordinary values, while the package-private one also
 * takes a ready string and is the only constructor that can reach the state hi == 0, lo == 0,
 * scale == Integer.MAX_VALUE, which isBigDecimal reports and in which the unscaled-value and scale
 * getters throw. Text is produced lazily by N6Decimal128Utils.toString and cached in stringValue,
 * and asBigDecimal and toString both go through that cached string. Ordering is delegated to
 * N6Decimal128Utils.compare. The static tables of powers of ten and two are exposed to subclasses
 * and same-package code.
 */
package com.dalsatro.n6platform.datadictionary.types;

import java.math.BigDecimal;

/**
 * Custom implementation of Decimal128
 * It is immutable value which can be used interchangingly with java.math.BigDecimal
 */
public class N6Decimal128 implements Comparable<N6Decimal128> {
    /**
     * Lo holds at most this many decimal digits, and precision adds this count to hi's digit
     * count, so lo fills exactly 17 digit places below hi.
     */
    public static final int MAX_LO_SCALE = 17;
    /**
     * Largest lo the constructors accept: 10^17 - 1 = 99999999999999999. Math.pow returns a
     * double, which holds 10^17 exactly, so the cast and subtraction give the exact bound.
     */
    public static final long MAX_LO_VALUE = (long) Math.pow(10, MAX_LO_SCALE) - 1;
    /**
     * 10^17 itself, one above MAX_LO_VALUE.
     */
    public static final long MAX_LO_SCALE_POW_OF_TEN = (long) Math.pow(10, MAX_LO_SCALE);

    final static int EXPONENT_OFFSET = 6176;
    /**
     * Only the top bit of a long is set, the bit that marks a negative two's-complement long.
     */
    final static long SIGN_BIT_MASK = 0x8000000000000000L;
    /**
     * The sign is kept apart from the mantissa, so hi and lo are always stored as non-negative
     * magnitudes; a true flag means negative, even when the magnitude is zero.
     */
    private final boolean sign;
    private final long lo;
    private final long hi;
    private final int scale;
    /**
     * Cached text form, filled on the first asString call; volatile so a string written by one
     * thread is seen by others. With no lock, two threads may each build and store it.
     */
    private volatile String stringValue;

    /**
     * Package-private path that may store a precomputed string and skips the marker check, so it
     * can build the hi == 0, lo == 0, scale == Integer.MAX_VALUE state, whose content is then
     * carried by the given string. Example: hi=0, lo=5, scale=2 passes; lo=100000000000000000
     * (10^17) throws.
     */
    N6Decimal128(boolean isNegative, long hi, long lo, int scale, String stringValue) {
        // Negative parts are rejected because the sign is held separately; hi only has to be
        // non-negative, and only lo has an upper limit.
        if (hi<0 || lo<0) {
            throw new IllegalArgumentException("big decimal value: Mantissa components should be positive");
        }
        if (lo > MAX_LO_VALUE) {
            throw new IllegalArgumentException("big decimal value: lo must be less then "+MAX_LO_SCALE+" digits long");
        }
        this.sign = isNegative;
        this.hi = hi;
        this.lo = lo;
        this.scale = scale;
        this.stringValue = stringValue;
    }

    /**
     * Leaves stringValue null so text is built on demand. The checks run in order: negative parts
     * first, then the reserved marker combination, then lo's 17-digit limit.
     */
    public N6Decimal128(boolean isNegative, long hi, long lo, int scale) {
        if (hi<0 || lo<0) {
            throw new IllegalArgumentException("big decimal value: Mantissa components should be positive");
        }
        // This is exactly the combination isBigDecimal tests for, so callers of this constructor
        // cannot create it; a zero mantissa with any other scale is allowed.
        if (hi==0 && lo==0 && scale==Integer.MAX_VALUE){
            throw new IllegalArgumentException("big decimal value: Infinity value is not supported");
        }
        if (lo > MAX_LO_VALUE) {
            throw new IllegalArgumentException("big decimal value: lo must be less then "+MAX_LO_SCALE+" digits long");
        }
        this.sign = isNegative;
        this.hi = hi;
        this.lo = lo;
        this.scale = scale;
        this.stringValue = null;
    }

    private String generateStringValue() {
        return N6Decimal128Utils.toString(this);
    }

    /**
     * Always throws NumberFormatException and never returns normally; the message carries the
     * whole input, the offending char and its position.
     */
    static void illegalChar(String value, char ch, int pos) {
        throw new NumberFormatException("big decimal value: [" + value + "] illegal char '" + ch + "' at pos:" + pos);
    }

    /**
     * @return true if sign is negative
     */
    public boolean isNegative() {
        return sign;
    }

    /**
     * @return true if value is java.math.BigDecimal
     */
    public boolean isBigDecimal() {
        // True only for the reserved marker; an ordinary zero such as hi=0, lo=0, scale=2 returns
        // false.
        return hi == 0 && lo == 0 && scale == Integer.MAX_VALUE;
    }

    public long getHiUnscaledValue() {
        // In the marker state hi, lo and scale carry no numeric meaning, so this getter and the
        // next two throw rather than hand back zeros and Integer.MAX_VALUE.
        if(isBigDecimal()){
            throw new IllegalStateException("big decimal value: unscaled value in unavailable");
        }
        return hi;
    }

    public long getLoUnscaledValue() {
        if(isBigDecimal()){
            throw new IllegalStateException("big decimal value: unscaled value in unavailable");
        }
        return lo;
    }

    public int getScale() {
        if(isBigDecimal()){
            throw new IllegalStateException("big decimal value: scale value in unavailable");
        }
        return scale;
    }

    public BigDecimal asBigDecimal() {
        // Converts through the cached text, so each call parses a string; BigDecimal's constructor
        // throws NumberFormatException if that text is not a valid decimal.
        return new BigDecimal(asString());
    }

    public String asString() {
        // A thread that sees null builds and stores the text; once it is stored, every later read
        // returns it without rebuilding.
        if (stringValue == null) {
            stringValue = generateStringValue();
        }
        return stringValue;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the four stored fields only, never the cached string. So lo=10 with scale 0 and
        // lo=100 with scale 1 are not equal, and neither are zero magnitudes that differ only in
        // sign.
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals a base instance even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        N6Decimal128 that = (N6Decimal128) o;

        if (sign != that.sign) return false;
        if (lo != that.lo) return false;
        if (hi != that.hi) return false;
        return scale == that.scale;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, folding each long to an int by XOR of its upper and
        // lower 32 bits and combining with the usual 31 multiplier; stringValue is excluded, so
        // caching never changes the hash.
        int result = (sign ? 1 : 0);
        result = 31 * result + (int) (lo ^ (lo >>> 32));
        result = 31 * result + (int) (hi ^ (hi >>> 32));
        result = 31 * result + scale;
        return result;
    }

    @Override
    public String toString() {
        // Returns the same cached text as asString, so printing a value triggers the lazy build
        // once.
        return asString();
    }

    /**
     *
     * @param val N6Decimal128 value to be compared with this
     * @return negative, zero or positive as this is less than, equal to or greater than val
     */
    @Override
    public int compareTo(N6Decimal128 val) {
        // Ordering is fully delegated; this method adds no null handling of its own.
        return N6Decimal128Utils.compare(this, val);
    }

    public int precision() {
        // When hi is nonzero, lo counts as a full 17 places including its leading zeros, so hi=3,
        // lo=5 yields stringSize(3)+17. When hi == 0 only lo's own size counts, so hi=0, lo=5
        // yields stringSize(5).
        return hi == 0 ? N6Decimal128Utils.stringSize(lo) : N6Decimal128Utils.stringSize(hi)+MAX_LO_SCALE;
    }

    public int signum() {
        // The sign flag is ignored for a zero magnitude, so a negative zero gives 0; the marker
        // state also has zero parts and gives 0.
        return (hi == 0 && lo == 0) ? 0 : (sign ? -1 : 1);
    }

    /**
     * Entry i is 10^i for i from 0 through 18. The last entry, index 19, is Long.MAX_VALUE,
     * because 10^19 itself would overflow a long.
     */
    protected static final long[] POWER_OF_TENS = new long[]{
            1L, 10L, 100L, 1000L, 10000L, 100000L,
            1000000L, 10000000L, 100000000L, 1000000000L,
            10000000000L, 100000000000L, 1000000000000L, 10000000000000L,
            100000000000000L, 1000000000000000L, 10000000000000000L,
            100000000000000000L, 1000000000000000000L, Long.MAX_VALUE,
    };

    /**
     * Row i lists the decimal digits of 2^i, most significant first, for i from 0 through 63. For
     * example, row 4 is {1, 6} for 16, and the last row is 2^63, one more than Long.MAX_VALUE.
     * Each row's length equals its digit count.
     */
    protected static final int[][] POW_2 = new int[][]{
            {0x1},
            {0x2},
            {0x4},
            {0x8},
            {1, 6},
            {3, 2},
            {6, 4},
            {1, 2, 8},
            {2, 5, 6},
            {5, 1, 2},
            {1, 0, 2, 4},
            {2, 0, 4, 8},
            {4, 0, 9, 6},
            {8, 1, 9, 2},
            {1, 6, 3, 8, 4},
            {3, 2, 7, 6, 8},
            {6, 5, 5, 3, 6},
            {1, 3, 1, 0, 7, 2},
            {2, 6, 2, 1, 4, 4},
            {5, 2, 4, 2, 8, 8},
            {1, 0, 4, 8, 5, 7, 6},
            {2, 0, 9, 7, 1, 5, 2},
            {4, 1, 9, 4, 3, 0, 4},
            {8, 3, 8, 8, 6, 0, 8},
            {1, 6, 7, 7, 7, 2, 1, 6},
            {3, 3, 5, 5, 4, 4, 3, 2},
            {6, 7, 1, 0, 8, 8, 6, 4},
            {1, 3, 4, 2, 1, 7, 7, 2, 8},
            {2, 6, 8, 4, 3, 5, 4, 5, 6},
            {5, 3, 6, 8, 7, 0, 9, 1, 2},
            {1, 0, 7, 3, 7, 4, 1, 8, 2, 4},
            {2, 1, 4, 7, 4, 8, 3, 6, 4, 8},
            {4, 2, 9, 4, 9, 6, 7, 2, 9, 6},
            {8, 5, 8, 9, 9, 3, 4, 5, 9, 2},
            {1, 7, 1, 7, 9, 8, 6, 9, 1, 8, 4},
            {3, 4, 3, 5, 9, 7, 3, 8, 3, 6, 8},
            {6, 8, 7, 1, 9, 4, 7, 6, 7, 3, 6},
            {1, 3, 7, 4, 3, 8, 9, 5, 3, 4, 7, 2},
            {2, 7, 4, 8, 7, 7, 9, 0, 6, 9, 4, 4},
            {5, 4, 9, 7, 5, 5, 8, 1, 3, 8, 8, 8},
            {1, 0, 9, 9, 5, 1, 1, 6, 2, 7, 7, 7, 6},
            {2, 1, 9, 9, 0, 2, 3, 2, 5, 5, 5, 5, 2},
            {4, 3, 9, 8, 0, 4, 6, 5, 1, 1, 1, 0, 4},
            {8, 7, 9, 6, 0, 9, 3, 0, 2, 2, 2, 0, 8},
            {1, 7, 5, 9, 2, 1, 8, 6, 0, 4, 4, 4, 1, 6},
            {3, 5, 1, 8, 4, 3, 7, 2, 0, 8, 8, 8, 3, 2},
            {7, 0, 3, 6, 8, 7, 4, 4, 1, 7, 7, 6, 6, 4},
            {1, 4, 0, 7, 3, 7, 4, 8, 8, 3, 5, 5, 3, 2, 8},
            {2, 8, 1, 4, 7, 4, 9, 7, 6, 7, 1, 0, 6, 5, 6},
            {5, 6, 2, 9, 4, 9, 9, 5, 3, 4, 2, 1, 3, 1, 2},
            {1, 1, 2, 5, 8, 9, 9, 9, 0, 6, 8, 4, 2, 6, 2, 4},
            {2, 2, 5, 1, 7, 9, 9, 8, 1, 3, 6, 8, 5, 2, 4, 8},
            {4, 5, 0, 3, 5, 9, 9, 6, 2, 7, 3, 7, 0, 4, 9, 6},
            {9, 0, 0, 7, 1, 9, 9, 2, 5, 4, 7, 4, 0, 9, 9, 2},
            {1, 8, 0, 1, 4, 3, 9, 8, 5, 0, 9, 4, 8, 1, 9, 8, 4},
            {3, 6, 0, 2, 8, 7, 9, 7, 0, 1, 8, 9, 6, 3, 9, 6, 8},
            {7, 2, 0, 5, 7, 5, 9, 4, 0, 3, 7, 9, 2, 7, 9, 3, 6},
            {1, 4, 4, 1, 1, 5, 1, 8, 8, 0, 7, 5, 8, 5, 5, 8, 7, 2},
            {2, 8, 8, 2, 3, 0, 3, 7, 6, 1, 5, 1, 7, 1, 1, 7, 4, 4},
            {5, 7, 6, 4, 6, 0, 7, 5, 2, 3, 0, 3, 4, 2, 3, 4, 8, 8},
            {1, 1, 5, 2, 9, 2, 1, 5, 0, 4, 6, 0, 6, 8, 4, 6, 9, 7, 6},
            {2, 3, 0, 5, 8, 4, 3, 0, 0, 9, 2, 1, 3, 6, 9, 3, 9, 5, 2},
            {4, 6, 1, 1, 6, 8, 6, 0, 1, 8, 4, 2, 7, 3, 8, 7, 9, 0, 4},
            {9, 2, 2, 3, 3, 7, 2, 0, 3, 6, 8, 5, 4, 7, 7, 5, 8, 0, 8},
    };

    /**
     * Uses the same digit layout beyond the long range: row j holds the decimal digits of 2^(64 +
     * j), from 2^64 = 18446744073709551616 in row 0 up to 2^128 in the last row, most significant
     * digit first.
     */
    protected static final int[][] POW_2_64 = new int[][]{
            {1, 8, 4, 4, 6, 7, 4, 4, 0, 7, 3, 7, 0, 9, 5, 5, 1, 6, 1, 6},
            {3, 6, 8, 9, 3, 4, 8, 8, 1, 4, 7, 4, 1, 9, 1, 0, 3, 2, 3, 2},
            {7, 3, 7, 8, 6, 9, 7, 6, 2, 9, 4, 8, 3, 8, 2, 0, 6, 4, 6, 4},
            {1, 4, 7, 5, 7, 3, 9, 5, 2, 5, 8, 9, 6, 7, 6, 4, 1, 2, 9, 2, 8},
            {2, 9, 5, 1, 4, 7, 9, 0, 5, 1, 7, 9, 3, 5, 2, 8, 2, 5, 8, 5, 6},
            {5, 9, 0, 2, 9, 5, 8, 1, 0, 3, 5, 8, 7, 0, 5, 6, 5, 1, 7, 1, 2},
            {1, 1, 8, 0, 5, 9, 1, 6, 2, 0, 7, 1, 7, 4, 1, 1, 3, 0, 3, 4, 2, 4},
            {2, 3, 6, 1, 1, 8, 3, 2, 4, 1, 4, 3, 4, 8, 2, 2, 6, 0, 6, 8, 4, 8},
            {4, 7, 2, 2, 3, 6, 6, 4, 8, 2, 8, 6, 9, 6, 4, 5, 2, 1, 3, 6, 9, 6},
            {9, 4, 4, 4, 7, 3, 2, 9, 6, 5, 7, 3, 9, 2, 9, 0, 4, 2, 7, 3, 9, 2},
            {1, 8, 8, 8, 9, 4, 6, 5, 9, 3, 1, 4, 7, 8, 5, 8, 0, 8, 5, 4, 7, 8, 4},
            {3, 7, 7, 7, 8, 9, 3, 1, 8, 6, 2, 9, 5, 7, 1, 6, 1, 7, 0, 9, 5, 6, 8},
            {7, 5, 5, 5, 7, 8, 6, 3, 7, 2, 5, 9, 1, 4, 3, 2, 3, 4, 1, 9, 1, 3, 6},
            {1, 5, 1, 1, 1, 5, 7, 2, 7, 4, 5, 1, 8, 2, 8, 6, 4, 6, 8, 3, 8, 2, 7, 2},
            {3, 0, 2, 2, 3, 1, 4, 5, 4, 9, 0, 3, 6, 5, 7, 2, 9, 3, 6, 7, 6, 5, 4, 4},
            {6, 0, 4, 4, 6, 2, 9, 0, 9, 8, 0, 7, 3, 1, 4, 5, 8, 7, 3, 5, 3, 0, 8, 8},
            {1, 2, 0, 8, 9, 2, 5, 8, 1, 9, 6, 1, 4, 6, 2, 9, 1, 7, 4, 7, 0, 6, 1, 7, 6},
            {2, 4, 1, 7, 8, 5, 1, 6, 3, 9, 2, 2, 9, 2, 5, 8, 3, 4, 9, 4, 1, 2, 3, 5, 2},
            {4, 8, 3, 5, 7, 0, 3, 2, 7, 8, 4, 5, 8, 5, 1, 6, 6, 9, 8, 8, 2, 4, 7, 0, 4},
            {9, 6, 7, 1, 4, 0, 6, 5, 5, 6, 9, 1, 7, 0, 3, 3, 3, 9, 7, 6, 4, 9, 4, 0, 8},
            {1, 9, 3, 4, 2, 8, 1, 3, 1, 1, 3, 8, 3, 4, 0, 6, 6, 7, 9, 5, 2, 9, 8, 8, 1, 6},
            {3, 8, 6, 8, 5, 6, 2, 6, 2, 2, 7, 6, 6, 8, 1, 3, 3, 5, 9, 0, 5, 9, 7, 6, 3, 2},
            {7, 7, 3, 7, 1, 2, 5, 2, 4, 5, 5, 3, 3, 6, 2, 6, 7, 1, 8, 1, 1, 9, 5, 2, 6, 4},
            {1, 5, 4, 7, 4, 2, 5, 0, 4, 9, 1, 0, 6, 7, 2, 5, 3, 4, 3, 6, 2, 3, 9, 0, 5, 2, 8},
            {3, 0, 9, 4, 8, 5, 0, 0, 9, 8, 2, 1, 3, 4, 5, 0, 6, 8, 7, 2, 4, 7, 8, 1, 0, 5, 6},
            {6, 1, 8, 9, 7, 0, 0, 1, 9, 6, 4, 2, 6, 9, 0, 1, 3, 7, 4, 4, 9, 5, 6, 2, 1, 1, 2},
            {1, 2, 3, 7, 9, 4, 0, 0, 3, 9, 2, 8, 5, 3, 8, 0, 2, 7, 4, 8, 9, 9, 1, 2, 4, 2, 2, 4},
            {2, 4, 7, 5, 8, 8, 0, 0, 7, 8, 5, 7, 0, 7, 6, 0, 5, 4, 9, 7, 9, 8, 2, 4, 8, 4, 4, 8},
            {4, 9, 5, 1, 7, 6, 0, 1, 5, 7, 1, 4, 1, 5, 2, 1, 0, 9, 9, 5, 9, 6, 4, 9, 6, 8, 9, 6},
            {9, 9, 0, 3, 5, 2, 0, 3, 1, 4, 2, 8, 3, 0, 4, 2, 1, 9, 9, 1, 9, 2, 9, 9, 3, 7, 9, 2},
            {1, 9, 8, 0, 7, 0, 4, 0, 6, 2, 8, 5, 6, 6, 0, 8, 4, 3, 9, 8, 3, 8, 5, 9, 8, 7, 5, 8, 4},
            {3, 9, 6, 1, 4, 0, 8, 1, 2, 5, 7, 1, 3, 2, 1, 6, 8, 7, 9, 6, 7, 7, 1, 9, 7, 5, 1, 6, 8},
            {7, 9, 2, 2, 8, 1, 6, 2, 5, 1, 4, 2, 6, 4, 3, 3, 7, 5, 9, 3, 5, 4, 3, 9, 5, 0, 3, 3, 6},
            {1, 5, 8, 4, 5, 6, 3, 2, 5, 0, 2, 8, 5, 2, 8, 6, 7, 5, 1, 8, 7, 0, 8, 7, 9, 0, 0, 6, 7, 2},
            {3, 1, 6, 9, 1, 2, 6, 5, 0, 0, 5, 7, 0, 5, 7, 3, 5, 0, 3, 7, 4, 1, 7, 5, 8, 0, 1, 3, 4, 4},
            {6, 3, 3, 8, 2, 5, 3, 0, 0, 1, 1, 4, 1, 1, 4, 7, 0, 0, 7, 4, 8, 3, 5, 1, 6, 0, 2, 6, 8, 8},
            {1, 2, 6, 7, 6, 5, 0, 6, 0, 0, 2, 2, 8, 2, 2, 9, 4, 0, 1, 4, 9, 6, 7, 0, 3, 2, 0, 5, 3, 7, 6},
            {2, 5, 3, 5, 3, 0, 1, 2, 0, 0, 4, 5, 6, 4, 5, 8, 8, 0, 2, 9, 9, 3, 4, 0, 6, 4, 1, 0, 7, 5, 2},
            {5, 0, 7, 0, 6, 0, 2, 4, 0, 0, 9, 1, 2, 9, 1, 7, 6, 0, 5, 9, 8, 6, 8, 1, 2, 8, 2, 1, 5, 0, 4},
            {1, 0, 1, 4, 1, 2, 0, 4, 8, 0, 1, 8, 2, 5, 8, 3, 5, 2, 1, 1, 9, 7, 3, 6, 2, 5, 6, 4, 3, 0, 0, 8},
            {2, 0, 2, 8, 2, 4, 0, 9, 6, 0, 3, 6, 5, 1, 6, 7, 0, 4, 2, 3, 9, 4, 7, 2, 5, 1, 2, 8, 6, 0, 1, 6},
            {4, 0, 5, 6, 4, 8, 1, 9, 2, 0, 7, 3, 0, 3, 3, 4, 0, 8, 4, 7, 8, 9, 4, 5, 0, 2, 5, 7, 2, 0, 3, 2},
            {8, 1, 1, 2, 9, 6, 3, 8, 4, 1, 4, 6, 0, 6, 6, 8, 1, 6, 9, 5, 7, 8, 9, 0, 0, 5, 1, 4, 4, 0, 6, 4},
            {1, 6, 2, 2, 5, 9, 2, 7, 6, 8, 2, 9, 2, 1, 3, 3, 6, 3, 3, 9, 1, 5, 7, 8, 0, 1, 0, 2, 8, 8, 1, 2, 8},
            {3, 2, 4, 5, 1, 8, 5, 5, 3, 6, 5, 8, 4, 2, 6, 7, 2, 6, 7, 8, 3, 1, 5, 6, 0, 2, 0, 5, 7, 6, 2, 5, 6},
            {6, 4, 9, 0, 3, 7, 1, 0, 7, 3, 1, 6, 8, 5, 3, 4, 5, 3, 5, 6, 6, 3, 1, 2, 0, 4, 1, 1, 5, 2, 5, 1, 2},
            {1, 2, 9, 8, 0, 7, 4, 2, 1, 4, 6, 3, 3, 7, 0, 6, 9, 0, 7, 1, 3, 2, 6, 2, 4, 0, 8, 2, 3, 0, 5, 0, 2, 4},
            {2, 5, 9, 6, 1, 4, 8, 4, 2, 9, 2, 6, 7, 4, 1, 3, 8, 1, 4, 2, 6, 5, 2, 4, 8, 1, 6, 4, 6, 1, 0, 0, 4, 8},
            {5, 1, 9, 2, 2, 9, 6, 8, 5, 8, 5, 3, 4, 8, 2, 7, 6, 2, 8, 5, 3, 0, 4, 9, 6, 3, 2, 9, 2, 2, 0, 0, 9, 6},
            {1, 0, 3, 8, 4, 5, 9, 3, 7, 1, 7, 0, 6, 9, 6, 5, 5, 2, 5, 7, 0, 6, 0, 9, 9, 2, 6, 5, 8, 4, 4, 0, 1, 9, 2},
            {2, 0, 7, 6, 9, 1, 8, 7, 4, 3, 4, 1, 3, 9, 3, 1, 0, 5, 1, 4, 1, 2, 1, 9, 8, 5, 3, 1, 6, 8, 8, 0, 3, 8, 4},
            {4, 1, 5, 3, 8, 3, 7, 4, 8, 6, 8, 2, 7, 8, 6, 2, 1, 0, 2, 8, 2, 4, 3, 9, 7, 0, 6, 3, 3, 7, 6, 0, 7, 6, 8},
            {8, 3, 0, 7, 6, 7, 4, 9, 7, 3, 6, 5, 5, 7, 2, 4, 2, 0, 5, 6, 4, 8, 7, 9, 4, 1, 2, 6, 7, 5, 2, 1, 5, 3, 6},
            {1, 6, 6, 1, 5, 3, 4, 9, 9, 4, 7, 3, 1, 1, 4, 4, 8, 4, 1, 1, 2, 9, 7, 5, 8, 8, 2, 5, 3, 5, 0, 4, 3, 0, 7, 2},
            {3, 3, 2, 3, 0, 6, 9, 9, 8, 9, 4, 6, 2, 2, 8, 9, 6, 8, 2, 2, 5, 9, 5, 1, 7, 6, 5, 0, 7, 0, 0, 8, 6, 1, 4, 4},
            {6, 6, 4, 6, 1, 3, 9, 9, 7, 8, 9, 2, 4, 5, 7, 9, 3, 6, 4, 5, 1, 9, 0, 3, 5, 3, 0, 1, 4, 0, 1, 7, 2, 2, 8, 8},
            {1, 3, 2, 9, 2, 2, 7, 9, 9, 5, 7, 8, 4, 9, 1, 5, 8, 7, 2, 9, 0, 3, 8, 0, 7, 0, 6, 0, 2, 8, 0, 3, 4, 4, 5, 7, 6},
            {2, 6, 5, 8, 4, 5, 5, 9, 9, 1, 5, 6, 9, 8, 3, 1, 7, 4, 5, 8, 0, 7, 6, 1, 4, 1, 2, 0, 5, 6, 0, 6, 8, 9, 1, 5, 2},
            {5, 3, 1, 6, 9, 1, 1, 9, 8, 3, 1, 3, 9, 6, 6, 3, 4, 9, 1, 6, 1, 5, 2, 2, 8, 2, 4, 1, 1, 2, 1, 3, 7, 8, 3, 0, 4},
            {1, 0, 6, 3, 3, 8, 2, 3, 9, 6, 6, 2, 7, 9, 3, 2, 6, 9, 8, 3, 2, 3, 0, 4, 5, 6, 4, 8, 2, 2, 4, 2, 7, 5, 6, 6, 0, 8},
            {2, 1, 2, 6, 7, 6, 4, 7, 9, 3, 2, 5, 5, 8, 6, 5, 3, 9, 6, 6, 4, 6, 0, 9, 1, 2, 9, 6, 4, 4, 8, 5, 5, 1, 3, 2, 1, 6},
            {4, 2, 5, 3, 5, 2, 9, 5, 8, 6, 5, 1, 1, 7, 3, 0, 7, 9, 3, 2, 9, 2, 1, 8, 2, 5, 9, 2, 8, 9, 7, 1, 0, 2, 6, 4, 3, 2},
            {8, 5, 0, 7, 0, 5, 9, 1, 7, 3, 0, 2, 3, 4, 6, 1, 5, 8, 6, 5, 8, 4, 3, 6, 5, 1, 8, 5, 7, 9, 4, 2, 0, 5, 2, 8, 6, 4},
            {1, 7, 0, 1, 4, 1, 1, 8, 3, 4, 6, 0, 4, 6, 9, 2, 3, 1, 7, 3, 1, 6, 8, 7, 3, 0, 3, 7, 1, 5, 8, 8, 4, 1, 0, 5, 7, 2, 8},
            {3, 4, 0, 2, 8, 2, 3, 6, 6, 9, 2, 0, 9, 3, 8, 4, 6, 3, 4, 6, 3, 3, 7, 4, 6, 0, 7, 4, 3, 1, 7, 6, 8, 2, 1, 1, 4, 5, 6},
    };
}
