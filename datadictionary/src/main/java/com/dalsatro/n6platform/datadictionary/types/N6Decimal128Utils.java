package com.dalsatro.n6platform.datadictionary.types;

import java.math.BigDecimal;

/**
 * Text conversion and comparison for N6Decimal128.
 */
public final class N6Decimal128Utils {
    /**
     * hi holds at most 18 digits, so it always fits a long; longer mantissas use the BigDecimal form.
     */
    private static final int MAX_DIGITS = 18 + N6Decimal128.MAX_LO_SCALE;

    private N6Decimal128Utils() {
    }

    /**
     * Parses decimal text such as "12", "-0.40", "4.9E-324" or "1E+5" (an optional sign, digits
     * with at most one point, an optional exponent). The scale is kept, so "0.40" has scale 2.
     *
     * @throws NumberFormatException on any other text
     */
    public static N6Decimal128 fromString(String value) {
        int len = value.length();
        int pos = 0;
        boolean negative = false;
        if (len > 0 && (value.charAt(0) == '-' || value.charAt(0) == '+')) {
            negative = value.charAt(0) == '-';
            pos++;
        }
        int start = pos;
        int digits = 0;
        int leadingZeros = 0;
        int fractionDigits = 0;
        boolean point = false;
        for (; pos < len; pos++) {
            char ch = value.charAt(pos);
            if (ch >= '0' && ch <= '9') {
                if (ch == '0' && digits == leadingZeros) {
                    leadingZeros++;
                }
                digits++;
                if (point) {
                    fractionDigits++;
                }
            } else if (ch == '.' && !point) {
                point = true;
            } else if ((ch == 'e' || ch == 'E') && digits > 0) {
                break;
            } else {
                N6Decimal128.illegalChar(value, ch, pos);
            }
        }
        if (digits == 0) {
            throw new NumberFormatException("big decimal value: [" + value + "] has no digits");
        }
        long exponent = 0;
        if (pos < len) {
            int expStart = pos + 1;
            for (int i = expStart; i < len; i++) {
                char ch = value.charAt(i);
                if (!(ch >= '0' && ch <= '9' || i == expStart && i + 1 < len && (ch == '-' || ch == '+'))) {
                    N6Decimal128.illegalChar(value, ch, i);
                }
            }
            if (expStart == len) {
                throw new NumberFormatException("big decimal value: [" + value + "] has no exponent digits");
            }
            exponent = len - expStart > 11 ? Long.MAX_VALUE : Long.parseLong(value.substring(expStart));
        }
        long scale = fractionDigits - exponent;
        int significant = digits - leadingZeros;
        if (significant > MAX_DIGITS || scale <= Integer.MIN_VALUE || scale >= Integer.MAX_VALUE) {
            // BigDecimal rejects an exponent it cannot hold with NumberFormatException.
            BigDecimal bigDecimal = new BigDecimal(value);
            return new N6Decimal128(negative, 0, 0, Integer.MAX_VALUE, bigDecimal.toString());
        }
        long hi = 0;
        long lo = 0;
        int index = 0;
        for (int i = start; i < pos; i++) {
            char ch = value.charAt(i);
            if (ch == '.') {
                continue;
            }
            if (index >= leadingZeros) {
                if (index - leadingZeros < significant - N6Decimal128.MAX_LO_SCALE) {
                    hi = hi * 10 + (ch - '0');
                } else {
                    lo = lo * 10 + (ch - '0');
                }
            }
            index++;
        }
        return new N6Decimal128(negative, hi, lo, (int) scale);
    }

    /**
     * Prints the value as BigDecimal.toString does: plain notation, or scientific notation with
     * an exponent when the scale is negative or the value is below 10^-6. The result is a valid
     * JSON number and keeps the scale ("0.40").
     */
    public static String toString(N6Decimal128 value) {
        if (value.isBigDecimal()) {
            return value.asString();
        }
        String coefficient = coefficient(value);
        int length = coefficient.length();
        int scale = value.getScale();
        long adjusted = -(long) scale + (length - 1);
        StringBuilder sb = new StringBuilder(length + 8);
        if (value.isNegative()) {
            sb.append('-');
        }
        if (scale >= 0 && adjusted >= -6) {
            if (scale == 0) {
                sb.append(coefficient);
            } else if (length > scale) {
                sb.append(coefficient, 0, length - scale).append('.').append(coefficient, length - scale, length);
            } else {
                sb.append("0.").append("0".repeat(scale - length)).append(coefficient);
            }
        } else {
            sb.append(coefficient.charAt(0));
            if (length > 1) {
                sb.append('.').append(coefficient, 1, length);
            }
            sb.append('E').append(adjusted > 0 ? "+" : "").append(adjusted);
        }
        return sb.toString();
    }

    /**
     * Numeric comparison: 1.0 and 1.00 are equal, and so are zeros of either sign.
     */
    public static int compare(N6Decimal128 a, N6Decimal128 b) {
        if (a.isBigDecimal() || b.isBigDecimal()) {
            return a.asBigDecimal().compareTo(b.asBigDecimal());
        }
        int signum = a.signum();
        if (signum != b.signum()) {
            return Integer.compare(signum, b.signum());
        }
        if (signum == 0) {
            return 0;
        }
        // Digits before the point decide first; equal counts compare the digits themselves.
        long aIntDigits = (long) a.precision() - a.getScale();
        long bIntDigits = (long) b.precision() - b.getScale();
        int result;
        if (aIntDigits != bIntDigits) {
            result = Long.compare(aIntDigits, bIntDigits);
        } else {
            String aDigits = coefficient(a);
            String bDigits = coefficient(b);
            int length = Math.max(aDigits.length(), bDigits.length());
            result = Integer.signum((aDigits + "0".repeat(length - aDigits.length()))
                    .compareTo(bDigits + "0".repeat(length - bDigits.length())));
        }
        return signum * result;
    }

    /**
     * Number of decimal digits of a non-negative value; 0 has one digit.
     */
    public static int stringSize(long value) {
        for (int i = 1; i < 19; i++) {
            if (value < N6Decimal128.POWER_OF_TENS[i]) {
                return i;
            }
        }
        return 19;
    }

    /**
     * The unscaled digits: hi followed by lo padded to 17 digits.
     */
    private static String coefficient(N6Decimal128 value) {
        long hi = value.getHiUnscaledValue();
        long lo = value.getLoUnscaledValue();
        if (hi == 0) {
            return Long.toString(lo);
        }
        String loDigits = Long.toString(lo);
        return hi + "0".repeat(N6Decimal128.MAX_LO_SCALE - loDigits.length()) + loDigits;
    }
}
