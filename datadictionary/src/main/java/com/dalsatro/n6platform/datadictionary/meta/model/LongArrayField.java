/*
 * Repeated long field that adds a value range to the occurrence range from ArrayField. The range
 * is exposed through LongConstraintField, so singular and array long fields share one bounds view.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public class LongArrayField extends ArrayField implements LongConstraintField  {
    private final long minValue;
    private final long maxValue;

    public LongArrayField(String[] tags, Annotation[] annotations, String description, String internalDescription, String name, long minValue, long maxValue, int minOccurrences, int maxOccurrences, int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, minOccurrences, maxOccurrences, fromVersion, fromRevision);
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
