/*
 * Holds extra metadata for a bean field or getter: descriptions, tags, occurrence and length
 * bounds, flags, the version and revision it appears from, and numeric limits. It is kept at
 * runtime so it can be read by reflection.
 */
package com.dalsatro.n6platform.datadictionary.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates the field or method with extra meta information
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface N6Field {
    String description() default "";

    String internalDescription() default "";

    String[] tags() default "";

    int minOccurrences() default 0;

    int maxOccurrences() default -1;

    int minLength() default 0;

    int maxLength() default -1;

    boolean mandatory() default false;

    boolean timeseries() default false;

    boolean internal() default false;

    boolean uniqueKey() default false;

    int fromVersion() default 0;

    int fromRevision() default 0;

    // Unset bounds span the whole long range, so they never restrict a value.
    long minValue() default Long.MIN_VALUE;

    long maxValue() default Long.MAX_VALUE;

    double minDecimalValue() default Double.MIN_VALUE;

    double maxDecimalValue() default Double.MAX_VALUE;

    // Precision and scale default to Integer.MIN_VALUE, so an unset value can be told apart from
    // an explicit 0.
    int precision() default Integer.MIN_VALUE;

    int scale() default Integer.MIN_VALUE;

}
