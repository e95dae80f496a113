/*
 * Guice binding annotation that names a module property key, used on a field or a constructor
 * parameter.
 */
package com.dalsatro.n6platform.server.core.config;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@BindingAnnotation
public @interface ModuleProperty {
    String value();
}
