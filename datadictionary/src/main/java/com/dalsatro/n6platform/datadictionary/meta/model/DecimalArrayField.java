/*
 * Repeated decimal field that adds value bounds, precision and scale to the occurrence range
 * inherited from ArrayField. These are exposed through the DecimalConstraintField accessors, so
 * code can check decimal limits the same way for array and singular decimal fields.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

public class DecimalArrayField extends ArrayField implements DecimalConstraintField {

    private final N6Decimal128 minValue;
    private final N6Decimal128 maxValue;
    /**
     * Precision and scale are stored exactly as given; DecimalConstraintField defines
     * Integer.MIN_VALUE as DEFAULT_PRECISION and DEFAULT_SCALE.
     */
    private final int precision;
    private final int scale;

    public DecimalArrayField(String[] tags, Annotation[] annotations, String description, String internalDescription, String name, N6Decimal128 minValue, N6Decimal128 maxValue, int minOccurrences, int maxOccurrences, int precision, int scale, int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, minOccurrences, maxOccurrences, fromVersion, fromRevision);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.precision = precision;
        this.scale = scale;
    }

    @Override
    public N6Decimal128 minValue() {
        return minValue;
    }

    @Override
    public N6Decimal128 maxValue() {
        return maxValue;
    }

    @Override
    public int precision() {
        return precision;
    }

    @Override
    public int scale() {
        return scale;
    }
}
