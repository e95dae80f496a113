package com.dalsatro.n6platform.server.core.content;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Operation defined on content provider class */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {

    String operationName() default ""; // defaults to Java method name
    /** User-friendly caption, which is more user friendly than the operation name itself **/
    String caption() default "";
    /**
     * By default an operation requires a password, is hidden and is limited to the WC_OPERATOR
     * role, unless it sets otherwise.
     */
    boolean requiresPassword() default true;
    String[] parameters() default {};
    int width() default 0;

    String imagePath() default "";

    boolean hidden() default true;

    /** Make button hidden if condition evaluates to true **/
    String hiddenCondition() default "";

    String[] accessRoles()  default {"WC_OPERATOR"};

}
