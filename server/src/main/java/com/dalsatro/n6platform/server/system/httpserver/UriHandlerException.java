/*
 * Exception that carries a ReturnCode next to its message and optional cause, always reporting the
 * same fixed incident class to the base exception.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.server.core.exceptions.BaseN6Exception;

public class UriHandlerException extends BaseN6Exception {

    private static final String INCIDENT_CLASS = "Failed to process";

    private final ReturnCode returnCode;

    public UriHandlerException(ReturnCode returnCode, String message) {
        this(returnCode, null, message);
    }

    public UriHandlerException(ReturnCode returnCode, Throwable cause, String message) {
        super(INCIDENT_CLASS, cause, message);
        this.returnCode = returnCode;
    }

    /**
     * Returns the ReturnCode given at construction, despite the accessor name.
     */
    public ReturnCode getErrorCode() {
        return returnCode;
    }
}
