package com.dalsatro.n6platform.datadictionary.meta.model;

/**
 * A name/value pair attached to a dictionary element. Immutable; either part may be null when the
 * source left it out.
 */
public class Annotation {
    private final String name;
    private final String value;

    public Annotation(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
