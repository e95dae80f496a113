/*
 * Describes a repeated field: it passes true as the array flag to Field and keeps an allowed
 * occurrence-count range, from which mandatory status is derived.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public class ArrayField extends Field {

    private final int maxOccurrences;
    private final int minOccurrences;

    public ArrayField(String[] tags, Annotation[] annotations, String description, String internalDescription, String name, int minOccurrences, int maxOccurrences, int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, true, fromVersion, fromRevision);
        this.maxOccurrences = maxOccurrences;
        this.minOccurrences = minOccurrences;
    }

    public int getMaxOccurrences() {
        return maxOccurrences;
    }

    public int getMinOccurrences() {
        return minOccurrences;
    }

    @Override
    public boolean isMandatory() {
        // A field is mandatory when at least one occurrence is required, so minOccurrences 0 gives
        // false and 1 gives true.
        return minOccurrences > 0;
    }
}
