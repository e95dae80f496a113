/*
 * Collects URI request handlers keyed by path and HTTP method, plus a not-found handler and a
 * method-not-allowed handler, and exposes the path handlers grouped by method for server setup.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import java.util.List;
import java.util.Map;

/**
 * A special API for Http Server configuration.
 *
 */

public interface HandlerRegistry {
	void register(String path, HttpMethod method, UriRequestHandler handler);
	
	void registerNotFoundHandler(UriRequestHandler handler);
	
	void registerMethodNotAllowedHandler(UriRequestHandler handler);
	
	public Map<HttpMethod, List<UriMappedHandler>> getHandlers();
	
	public UriRequestHandler getNotFoundHandler();
	
	public UriRequestHandler getMethodNotAllowedHandler();
	
}
