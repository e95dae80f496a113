package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;

/**
 * An HTTP server interface.
 */

public interface HttpServer extends LifeCycleComponent {
	
	/**
	 * Registers a request handler that will be invoked for matching requests.
	 * 
	 * @param path Requests will be mapped to this handler if their request-URI starts with the <code>path</code>.
	 * @param handler The handler to be invoked when a request URI matches this context.
	 */
	void addHandler(String path, RequestHandler handler);
	
	/**
	 * Registers a resource handler that will invoked for matching requests.
	 * 
	 * @param path Requests will be mapped to this handler if their request-URI starts with the <code>path</code>.
	 * @param resourceBase Request URI path is mapped from here, e.g. <code>http://host:port/gui/login.html</code> with 
	 * path == "/gui" and resourceBase == "/www" wil map to "/www/login.html"
	 */
	void addResourceHandler(String path, String resourceBase);
	
	/**
	 * Registers a resource handler that will invoked for matching requests.
	 * 
	 * @param path Requests will be mapped to this handler if their request-URI starts with the <code>path</code>.
	 * @param resourceBase Request URI path is mapped from here, e.g. <code>http://host:port/gui/login.html</code> with 
	 * path == "/gui" and resourceBase == "/www" wil map to "/www/login.html"
	 * @param pathManipulator A function to perform some manipulation on the request path that has been extracted by the <code>addResourceHandler(path, resourceBase)</code>.
	 */
	void addResourceHandler(String path, String resourceBase, UnaryOperator<String> pathManipulator);

	void addPathToPageTemplateMapping(String path, String template);

	/**
	 * Pairs with activateOnConfiguredPort, which binds again to the port from configuration.
	 */
	void suspendAndReleasePort() throws Exception;
	
	void activateOnConfiguredPort();
	
	/**
	 * Takes a Supplier, so the handler instance is obtained by the server rather than passed in
	 * ready-made.
	 */
	void addCustomHandlerSupplier(Supplier<Handler> handler);
	
	void join() throws InterruptedException;
	
	/**
	 * Declared to throw any Exception, so callers must handle failure during shutdown.
	 */
	void shutdownGracefully(long timeout) throws Exception;
	
	boolean isStarted();
	
	String getBaseUrl();
	
	/**
	 * Automatically created if enabled via configuration.
	 * 
	 * @return The pool metrics for http server.
	 * 
	 * @see HttpServerConfig#isEnableHttpPoolMetrics()
	 */
	HttpServerPoolMetrics getPoolMetrics();
	
	int getPort();
	
	/**
	 * Gives direct access to the Jetty handler collection that the add methods register into.
	 */
	ContextHandlerCollection getContextHandlerCollection();
}
