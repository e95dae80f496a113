/*
 * Singular string field with a mandatory flag and length bounds exposed through
 * LengthConstraintField; Entity requires its id field to be of this class and rejects any other.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public class StringField extends SingularField implements LengthConstraintField {

    private final int minLength;
    private final int maxLength;

    public StringField(String[] tags, Annotation[] annotations, String description, String internalDescription, String name, int minLength, int maxLength, boolean mandatory, int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, mandatory, fromVersion, fromRevision);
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
