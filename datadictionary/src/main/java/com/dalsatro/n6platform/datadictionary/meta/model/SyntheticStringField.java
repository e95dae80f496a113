/*
 * A string field whose only difference from StringField is that isSynthetic reports true.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public class SyntheticStringField extends StringField {

    public SyntheticStringField(String[] tags, Annotation[] annotations, String description,
            String internalDescription, String name, int minLength, int maxLength, boolean mandatory,
            int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, minLength, maxLength, mandatory,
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
