package com.dalsatro.n6platform.datadictionary.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates the enum constant
 * It has several properties:
 * <li>name the original (in json) name of the constant,</li>
 * <li>description - the brief description of the constant,</li>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface N6EnumConstant {
    /**
     * Neither element has a default, so every annotated constant must state both its JSON name and
     * its description.
     */
    String name();

    String description();
}
