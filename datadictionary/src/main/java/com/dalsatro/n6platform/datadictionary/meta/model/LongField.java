/*
 * Singular long field with a mandatory flag and minimum and maximum values, exposed through
 * LongConstraintField. The values are stored as given, with no check that the minimum does not
 * exceed the maximum.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public class LongField extends SingularField implements LongConstraintField {
    private final long minValue;
    private final long maxValue;

    public LongField(String[] tags, Annotation[] annotations, String description, String internalDescription, String name, long minValue, long maxValue, boolean mandatory, int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, mandatory, fromVersion, fromRevision);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public long getMinValue() {
        return minValue;
    }

    @Override
    public long getMaxValue() {
        return maxValue;
    }
}
