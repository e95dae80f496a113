package com.dalsatro.n6platform.datadictionary.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for structured type, like {@link N6Field} annotation for fields,
 * with an extra {@code timeseriesKeyExtension} property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface N6Type {
    String description() default "";

    String internalDescription() default "";

    String[] tags() default "";

    /**
     * The default is a one-element array holding an empty string. BeanGenerator fills this element
     * with the names of an entity's key extension fields.
     */
    String[] timeseriesKeyExtension() default "";

    /**
     * 0 is the default for both fromVersion and fromRevision.
     */
    int fromVersion() default 0;

    int fromRevision() default 0;

}
