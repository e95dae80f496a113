package com.dalsatro.n6platform.server.system.httpserver;

/**
 * Provides the error response for a request error.
 *
 */

public interface ErrorMessageProvider {
    /**
     * Maps an error id to its HTTP return code and message template.
     */
    ErrorResponse getErrorResponse(RequestError error);
}
