/*
 * Singular decimal field that carries the mandatory flag from SingularField plus value bounds,
 * precision and scale, exposed through the DecimalConstraintField accessors. Each accessor returns
 * the value exactly as it was passed to the constructor.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

public class DecimalField extends SingularField implements DecimalConstraintField {

    private final N6Decimal128 minValue;
    private final N6Decimal128 maxValue;
    private final int precision;
    private final int scale;

    /**
     * No check is made that minValue is below maxValue or that scale fits within precision, so
     * callers must supply consistent values.
     */
    public DecimalField(String[] tags, Annotation[] annotations, String description, String internalDescription, String name, N6Decimal128 minValue, N6Decimal128 maxValue, int precision, int scale, boolean mandatory, int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, mandatory, fromVersion, fromRevision);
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
