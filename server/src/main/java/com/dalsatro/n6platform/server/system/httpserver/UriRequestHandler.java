/*
 * Callback that serves one HTTP request given the parameters taken from its URI, plus two fallback
 * handlers that answer with a 404 or a 405 error.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.util.basic.Guards;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

public interface UriRequestHandler {

    /**
     * sendError can throw IOException, which handle does not declare, so the call is routed
     * through Guards.swallow instead of being thrown from the lambda.
     */
    UriRequestHandler NO_URI_HANDLER = (request, response, uriParams) ->
            Guards.swallow(() -> response.sendError(ReturnCode.NOT_FOUND.getCode(), "No resource found"));

    UriRequestHandler METHOD_NOT_ALLOWED_HANDLER = (request, response, uriParams) ->
            Guards.swallow(() -> response.sendError(ReturnCode.METHOD_NOT_ALLOWED.getCode(), "Method not allowed"));

    void handle(HttpServletRequest request, HttpServletResponse response, Map<String, String> uriParams);
}
