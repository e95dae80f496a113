/*
 * Produces random field values for test data from one seeded java.util.Random, so the same seed
 * and the same sequence of calls yield the same values. Every method draws from that shared
 * generator, so changing the order or number of calls shifts all later values.
 */
package com.dalsatro.n6platform.datadictionary.instance.generator;

import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.EnumType;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.LengthConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.StringField;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128Utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class BaseDataGeneratorContext implements DataGeneratorContext {

    protected final Random random;

    /**
     * Base epoch-millisecond instant that every generated date-time is offset from.
     */
    private final static long BASE_TIME = 1473759694109L;

    /**
     * Collection sizes come out in 0..9, since nextDouble is below 1.
     */
    private static final long MAX_LIST_SIZE = 10;

    /**
     * Used when a field's max length is -1 or when a non-positive count reaches
     * randomAlphaNumeric.
     */
    private static final int DEFAULT_STRING_LENGTH = 10;

    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";


    public BaseDataGeneratorContext(int seed) {
        this.random = new Random(seed);
    }

    @Override
    public boolean nextBoolean(Field field) {
        return random.nextBoolean();
    }

    @Override
    public String nextString(LengthConstraintField field) {
        // A set max length gives a string of exactly that many characters, not up to it.
        return randomAlphaNumeric(field.getMaxLength() == -1 ? DEFAULT_STRING_LENGTH : field.getMaxLength());
    }

    @Override
    public long nextLong(LongConstraintField field) {
        long min = field.getMinValue();
        long max = field.getMaxValue();
        // Equal bounds leave a single possible value.
        if (min == max) {
            return min;
        }
        if (min == Long.MIN_VALUE && max == Long.MAX_VALUE) {
            return random.nextLong();
        }
        // A range wider than Long.MAX_VALUE covers over half of all longs, so plain rejection
        // ends quickly.
        if (min < max && max - min < 0) {
            long v;
            do {
                v = random.nextLong();
            } while (v < min || v >= max);
            return v;
        }
        // Here max - min fits in a positive long. For example, min 5 and max 8 give nextLong(3) in
        // 0..2, so the result is 5..7.
        return nextLong(max - min) + min;
    }

    private long nextLong(final long n) {
        // uniform value in [0, n), rejecting samples that would bias the modulo
        long bits, val;
        do {
            bits = (random.nextLong() >>> 1);
            val = bits % n;
        } while (bits - val + (n - 1) < 0L);
        return val;
    }

    @Override
    public N6Decimal128 nextBigDecimal(DecimalConstraintField  field) {
        // A value in [0, 1), rounded to 34 significant digits.
        BigDecimal nextDouble = BigDecimal.valueOf(random.nextDouble()).round(MathContext.DECIMAL128);
        N6Decimal128 decimal = N6Decimal128Utils.fromString(String.valueOf(nextDouble));
        if (decimal.compareTo(field.maxValue()) > 0) {
            decimal = field.maxValue();
        }

        // The minimum is applied after the maximum, so it wins if the bounds cross.
        if (decimal.compareTo(field.minValue()) < 0) {
            decimal = field.minValue();
        }

        int precision = field.precision();
        int scale = field.scale();
        // Rescaling happens only when both precision and scale are positive and the value has more
        // fraction digits. For example, 0.125 with scale 2 rounds half-up to 0.13.
        if (precision > 0 && scale > 0) {
            if (decimal.getScale() > scale) {
                BigDecimal bd = decimal.asBigDecimal().setScale(scale, RoundingMode.HALF_UP);
                return N6Decimal128Utils.fromString(bd.toString());
            }
        }

        return decimal;
    }

    @Override
    public long nextDate(Field field) {
        // Instant truncation is in UTC, so the result is midnight UTC in epoch milliseconds.
        long date = nextDateTime(field);
        //truncate to date
        return Instant.ofEpochMilli(date).truncatedTo(ChronoUnit.DAYS).getEpochSecond() * 1_000L;
    }

    @Override
    public long nextDateTime(Field field) {
        // A uniform offset in [0, 730 days) after BASE_TIME.
        long time = (long) (random.nextDouble() * TimeUnit.DAYS.toMillis(730));
        return BASE_TIME + time;
    }

    @Override
    public String nextEnum(Field field) {
        // The field's type must be an EnumType, or the cast fails; each value is equally likely.
        EnumType enumType = (EnumType)field.getType();
        return enumType.getValues()[random.nextInt(enumType.getValues().length)];
    }

    @Override
    public String nextId(StringField field) {
        return nextString(field);
    }

    @Override
    public int nextCollectionSize(Field field) {
        return (int)(random.nextDouble() * MAX_LIST_SIZE);
    }

    protected String randomAlphaNumeric(int count) {
        count = count <= 0 ? DEFAULT_STRING_LENGTH : count;
        StringBuilder builder = new StringBuilder();
        while (count-- > 0) {
            // The index is in [0, 36), so it always lands inside the alphabet.
            int character = (int)(random.nextDouble() * ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }
}
