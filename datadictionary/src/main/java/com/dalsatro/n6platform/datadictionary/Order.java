package com.dalsatro.n6platform.datadictionary;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field or method annotation giving its order
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Order {
    // Defaults to 0, so annotated members with no explicit order all share the same value.
    int order() default 0;
}
