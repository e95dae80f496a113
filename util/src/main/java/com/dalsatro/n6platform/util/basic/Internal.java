package com.dalsatro.n6platform.util.basic;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark entity as Internal. Marks class, method, field, constructor, or annotation as not for
 * external use, not sdk related, may change without notice. Indicates that an entity is not a part
 * of the Public API
 *
 */
@Retention(RetentionPolicy.CLASS)
@Target(value = {ElementType.TYPE, ElementType.METHOD,
  ElementType.FIELD, ElementType.CONSTRUCTOR,
  ElementType.ANNOTATION_TYPE})
@Documented
@Internal
public @interface Internal {

}
