package com.dalsatro.n6platform.server.core.content;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used on classes used to represent content items.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Content {
	
	/**
	 * Read reflectively at runtime, which is why retention is RUNTIME. Used unless a
	 * ContentMetaDataOverride supplies a non-null content type.
	 */
	String contentType();
	
	String[] members();

	/**
	 * Determines sub group of {@link #menuPath()}
	 *
	 * Used if menu path consists from more than one menu element 
	 * like A.B which means that this element will be located under the A's submenu B also under the same submenu there will be other elements with same sub menu
	 */
	String category() default "";
	
	String menuText() default ""; // empty implies same menuText as contentType

	/**
	 * An empty array by default.
	 */
	String[] sortBy() default {};

	boolean singleResult() default false;
	
	/**
	 * Defaults to false, so content appears in the menu unless it opts out.
	 */
	boolean hideFromMenu() default false;

	/**
	 * Delimited by dot path of menu items leading to this content
	 * Allows to have submenu - there will  be one menu element on the path and nested submenu element on the path if two or more elements.
	 * return empty string <code>""</code> means the menu will be placed in a common system menu
	 * @see #category()
	 */
	String menuPath() default "";

	/**
	 * Make content the default content for toplevel menu
	 */
	boolean menuDefault() default false;

	/**
	 * An empty array by default, like sortBy and toolbarButtons.
	 */
	String[] supplementElements() default {};

	/**
	 * Toolbar buttons of the content, e.g. NEW for adding new content
	 */
	 String[] toolbarButtons() default {};

}
