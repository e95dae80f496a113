package com.dalsatro.n6platform.server.core.content;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used on fields of content classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Field {
	
	// Runtime retention on fields and methods lets getters be annotated as well as fields.
	boolean contentId() default false;
	
	boolean hidden() default false;

	// Defaults to 0 when not set.
	long width() default 0;
	
	String caption() default "";
	
	// DEFAULT_FORMAT's getValue is null, unlike every other constant.
	Format format() default Format.DEFAULT_FORMAT;

	/**
	 * If specified takes precedence over format, renders a set of child fields with specified beans in one cell
	 * Can be used to render hierarchical objects.
	 * Format should be Format.DEFAULT_FORMAT in this case
	 *
	 * Example template: "Example of ${field1} and ${fields2} text"
	 */
	String template() default "";

	String imagePath() default "";

	/** Content type id of the details target */
	String detailsContentType() default "";

	/** Member name that contains the details title */
	String detailsTitleMember() default "";

	boolean suppressBlink() default false;

	// Defaults to false, like the other flags here.
	boolean collapse() default false;

}
