package com.dalsatro.n6platform.server.webconsole.server;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.system.httpserver.RequestHandler;
import com.dalsatro.n6platform.server.webconsole.server.internal.WebConsoleHttpServerImpl;

/**
 * Guice binds this interface to WebConsoleHttpServerImpl unless another binding is given.
 */
@ImplementedBy(WebConsoleHttpServerImpl.class)
public interface WebConsoleHttpServer {
	void addHandler(String contextPath, RequestHandler requestHandler);
	void addResourceHandler(String contextPath, String relativeResourcePath);
	
	/**
	 * Serves the web console main page for all requests to the path.
	 */
	void addPathToPageTemplateMapping(String path);
	
	/**
	 * Use this method to add a line to the <head> section of the web console HTML
	 * 
	 * It can be used to import Javascript and CSS
	 */
	void addLineToHtmlHead(String line);
	
	/**
	 * Starts serving on the port the server was configured with.
	 */
	void activateOnConfiguredPort();
}
