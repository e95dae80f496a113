/*
 * Common view of decimal bounds, precision and scale shared by DecimalField and DecimalArrayField,
 * with default constants that callers can compare against.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128Utils;

public interface DecimalConstraintField {

    /**
     * Built from the decimal text of Double.MIN_VALUE, which is the smallest positive double, not
     * the most negative one.
     */
    N6Decimal128 DEFAULT_MIN_VALUE = N6Decimal128Utils.fromString(String.valueOf(Double.MIN_VALUE));
    N6Decimal128 DEFAULT_MAX_VALUE = N6Decimal128Utils.fromString(String.valueOf(Double.MAX_VALUE));

    N6Decimal128 minValue();

    N6Decimal128 maxValue();

    int precision();

    int scale();

    String getName();

    int DEFAULT_SCALE = Integer.MIN_VALUE;
    int DEFAULT_PRECISION = Integer.MIN_VALUE;
}
