package com.dalsatro.n6platform.datadictionary.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation marks the enum as n6 dictionary enum.
 * It has up to three properties
 * <p/>
 * <li>description - the brief description of enum (used as documentation) </li>
 * <li>internal description - the internal description of enum (used to document some
 * internals needed by developers)</li>
 * <li>tags - the tags of enum</li>
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface N6Enum {
    // An empty string means no description was given.
    String description() default "";

    String internalDescription() default "";

    // The default is a one-element array holding an empty string, not an empty array, so an unset
    // tags() has length 1.
    String[] tags() default "";
}
