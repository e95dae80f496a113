/*
 * Repeated string field that holds two separate ranges: a length pair exposed through
 * LengthConstraintField, and the occurrence pair inherited from ArrayField.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public class StringArrayField extends ArrayField implements LengthConstraintField {

    private final int minLength;
    private final int maxLength;

    public StringArrayField(String[] tags, Annotation[] annotations, String description, String internalDescription, String name, int minLength, int maxLength, int minOccurrences, int maxOccurrences, int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, minOccurrences, maxOccurrences, fromVersion, fromRevision);
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public int getMinLength() {
        return minLength;
    }

    @Override
    public int getMaxLength() {
        return maxLength;
    }

}
