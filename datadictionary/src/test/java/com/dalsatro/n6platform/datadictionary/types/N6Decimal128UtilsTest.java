/*
 * Checks the decimal type against BigDecimal: text output and parsing, the split of the unscaled
 * value into a high and a low part, numeric comparison of every pair of samples, and rejection of
 * bad text.
 */
package com.dalsatro.n6platform.datadictionary.types;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class N6Decimal128UtilsTest {

    /**
     * The samples cover signs, trailing zeros, a bare leading or trailing point, exponents, zero
     * with a scale, and values too long for a long.
     */
    private static final List<String> SAMPLES = List.of("0", "-0.40", "101.50", "1.", ".5", "+7", "0.05",
            "4.9E-324", "1.7976931348623157E308", "1E+5", "12e-3", "0.0000001", "0E-10",
            "123456789012345678901.5", "-99999999999999999", "1234567890123456789012345678901234567890.1");

    @Test
    void printsAndParsesAsBigDecimal() {
        for (String text : SAMPLES) {
            BigDecimal expected = new BigDecimal(text);
            N6Decimal128 value = N6Decimal128Utils.fromString(text);
            assertEquals(expected.toString(), value.asString(), text);
            assertEquals(expected, value.asBigDecimal(), text);
            // Parsing the printed text must give an equal value, so printing loses nothing.
            assertEquals(value, N6Decimal128Utils.fromString(value.asString()), text);
        }
    }

    @Test
    void splitsMantissaIntoHiAndLo() {
        N6Decimal128 value = N6Decimal128Utils.fromString("-123456789012345678901.5");
        // The unscaled value 1234567890123456789015 splits as 12345 times 10^17 plus
        // 67890123456789015. The sign is held apart, and precision counts all 22 digits.
        assertEquals(12345, value.getHiUnscaledValue());
        assertEquals(67890123456789015L, value.getLoUnscaledValue());
        assertEquals(1, value.getScale());
        assertTrue(value.isNegative());
        assertEquals(22, value.precision());
        assertTrue(N6Decimal128Utils.fromString("1234567890123456789012345678901234567890").isBigDecimal());
        // stringSize counts decimal digits: 0 and 9 have one, 10 has two, and Long.MAX_VALUE has
        // 19.
        assertEquals(List.of(1, 1, 2, 19), List.of(N6Decimal128Utils.stringSize(0), N6Decimal128Utils.stringSize(9),
                N6Decimal128Utils.stringSize(10), N6Decimal128Utils.stringSize(Long.MAX_VALUE)));
    }

    @Test
    void comparesNumerically() {
        for (String a : SAMPLES) {
            for (String b : SAMPLES) {
                assertEquals(new BigDecimal(a).compareTo(new BigDecimal(b)),
                        N6Decimal128Utils.compare(N6Decimal128Utils.fromString(a), N6Decimal128Utils.fromString(b)), a + " vs " + b);
            }
        }
        // compareTo ignores scale, so 1.0 and 1.00 compare equal.
        assertEquals(0, N6Decimal128Utils.fromString("1.0").compareTo(N6Decimal128Utils.fromString("1.00")));
    }

    @Test
    void rejectsBadText() {
        // Empty text, a lone sign, point or exponent, and text that BigDecimal also rejects must
        // all throw.
        for (String text : List.of("", "-", ".", "1.2.3", "abc", "1e", "1e+", "e5", "1,5", "NaN", "1.0d")) {
            assertThrows(NumberFormatException.class, () -> N6Decimal128Utils.fromString(text), text);
        }
    }
}
