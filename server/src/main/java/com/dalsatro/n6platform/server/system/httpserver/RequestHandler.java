package com.dalsatro.n6platform.server.system.httpserver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Request handler.
 */
public interface RequestHandler {
    /**
     * Handle HTTP request
     * @param request request
     * @param response response
     * @return true if request been handled, otherwise false
     */
    boolean handle(HttpServletRequest request, HttpServletResponse response);
}
