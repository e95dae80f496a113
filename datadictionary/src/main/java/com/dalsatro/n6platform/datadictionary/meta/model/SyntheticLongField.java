/*
 * A long field whose only difference from LongField is that isSynthetic reports true.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public class SyntheticLongField extends LongField {

    public SyntheticLongField(String[] tags, Annotation[] annotations, String description,
            String internalDescription, String name, long minValue, long maxValue,
            boolean mandatory, int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, minValue, maxValue, mandatory,
                fromVersion, fromRevision);
    }

    /**
     * Callers can use this flag to tell synthetic fields apart from declared ones.
     */
    @Override
    public boolean isSynthetic() {
        return true;
    }

}
