package com.dalsatro.n6platform.datadictionary.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates the field, method or type for extra description
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD})
public @interface N6Annotation {
    // Neither element has a default, so every use must state both a name and a value.
    String name();

    String value();
}
