/*
 * Carries the underlying cause when STS request validation fails.
 */
package com.dalsatro.n6platform.server.core.exceptions;

public class StsTokenException extends BaseN6Exception {

    public StsTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
