/*
 * Base of every dictionary element, holding the name, tags, annotations and descriptions as given,
 * with lookups for whether a tag is present and for annotation values.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import java.util.Arrays;

/**
 * Representation of a Data Dictionary element.
 */
public class ModelElement {
    protected final String name;
    protected final String[] tags;
    private final Annotation[] annotations;
    private final String description;
    private final String internalDescription;

    public ModelElement(String name, String[] tags, Annotation[] annotations, String description, String internalDescription) {
        this.name = name;
        this.tags = tags;
        this.annotations = annotations;
        this.description = description;
        this.internalDescription = internalDescription;
    }

    public String[] getTags() {
        return tags;
    }

    public String getDescription() {
        return description;
    }

    public String getInternalDescription() {
        return internalDescription;
    }

    public String getName() {
        return name;
    }

    public Annotation[] getAnnotations() {
        return annotations;
    }

    public String getAnnotationValue(String annotation) {
        // Returns the value of the first annotation with the given name. The result is null when
        // there are no annotations, no match, or the match has a null value; an annotation with a
        // null name throws NullPointerException.
        return annotations == null ? null :
                Arrays.stream(annotations)
                        .filter(a -> a.getName().equals(annotation))
                        .findFirst()
                        .map(Annotation::getValue)
                        .orElse(null);
    }

    public boolean hasTag(String tag) {
        // Null tags mean no tags; the check is a linear, case-sensitive search.
        return this.tags != null && Arrays.asList(tags).contains(tag);
    }

    public String toString() {
        return getName();
    }
}
