/*
 * Role name constants for the web console; the class cannot be instantiated.
 */
package com.dalsatro.n6platform.server.core.auth.internal;

public final class WebConsoleRole {

    public static final String OPERATOR = "WC_OPERATOR";
    public static final String VIEW = "WC_VIEW";

    private WebConsoleRole() {}
}
