/*
 * A singular field whose only difference from SingularField is that isSynthetic reports true.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

public class SyntheticSingularField extends SingularField {

    public SyntheticSingularField(String[] tags, Annotation[] annotations, String description, String internalDescription,
            String name, boolean mandatory, int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, mandatory, fromVersion, fromRevision);

    }

    /**
     * Lets callers tell this field apart from declared singular fields.
     */
    @Override
    public boolean isSynthetic() {
        return true;
    }

}
