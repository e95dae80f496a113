/*
 * Binds a request handler to a URI template, tests a path against it, and is comparable so such
 * handlers can be ordered.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import java.util.Map;

public interface UriMappedHandler extends Comparable<UriMappedHandler> {

    boolean matches(String uriPath, Map<String, String> uriParams);

    UriRequestHandler getRequestHandler();

    String getUriTemplate();
}
