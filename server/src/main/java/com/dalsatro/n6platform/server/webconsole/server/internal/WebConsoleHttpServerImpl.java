/*
 * Builds the web console HTTP server from module configuration and serves one shared HTML main
 * page on every module path and on the root. The main page is read from main.html, the marker
 * comment is replaced by the registered head lines, and the result is kept in a single-item cache;
 * adding a head line clears that cache so the next request rebuilds the page. A server is created
 * only when the frontend enabled flag is set, and the other methods use the server field, so they
 * require the frontend to be enabled. Page mappings are only added while the server has not yet
 * started.
 */
package com.dalsatro.n6platform.server.webconsole.server.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.ServerModule;
import com.dalsatro.n6platform.server.core.config.KeyStoreInfo;
import com.dalsatro.n6platform.server.core.config.KeyStoreInfoProvider;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.system.httpserver.HttpServer;
import com.dalsatro.n6platform.server.system.httpserver.HttpServerConfig;
import com.dalsatro.n6platform.server.system.httpserver.HttpServerFactory;
import com.dalsatro.n6platform.server.system.httpserver.RequestHandler;
import com.dalsatro.n6platform.server.system.httpserver.SslConfig;
import com.dalsatro.n6platform.server.webconsole.server.WebConsoleHttpServer;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.cache.SingleItemCache;

import jakarta.servlet.ServletOutputStream;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates the Web Console HTTP Server
 */
@Singleton
public class WebConsoleHttpServerImpl implements WebConsoleHttpServer {
	public final static String SERVER_PATH = "com/dalsatro/n6platform/server/webconsole/files";
	/**
	 * Placeholder in main.html where the head lines are inserted; the marker itself is left out of
	 * the built page.
	 */
	public final static String MARKER = "<!-- Add custom imports here -->";

	private HttpServer server;
	private final ResourceProvider resourceProvider;
	/**
	 * Loader run on the first get after creation or after clear, so the page reflects all head
	 * lines added up to that moment.
	 */
	private final SingleItemCache<String> mainPageCache = new SingleItemCache<>(new Callable<String>() {
		@Override
		public String call() {
			final InputStream resource = resourceProvider.getResource(ServerModule.class, 
					"webconsole", "files", "main.html");
			final String mainPage = convertStreamToString(resource);
			// main.html must contain the marker; otherwise indexOf returns -1 and the substring
			// call throws StringIndexOutOfBoundsException.
			final int indexOfMarker = mainPage.indexOf(MARKER);
			// Example: page "A<!-- Add custom imports here -->B" with head lines L1 and L2 becomes
			// "AL1L2B"; lines are joined in the order added, with no separators.
			final StringBuilder main = new StringBuilder(mainPage.substring(0, indexOfMarker));
			for (final String headerLine : headerLines) {
				main.append(headerLine);
			}				
			main.append(mainPage.substring(indexOfMarker + MARKER.length()));
			return main.toString();
		}

		private String convertStreamToString(java.io.InputStream is) {
		        // The "\A" delimiter matches only at the start of input, so next() returns the
		        // whole stream as one token, and an empty stream gives "" via hasNext;
		        // try-with-resources closes the scanner and with it the stream.
		        try (Scanner s = new Scanner(is, StandardCharsets.UTF_8).useDelimiter("\\A")) {
		            return s.hasNext() ? s.next() : "";
		        }
		    }
	});
	/**
	 * Declared after the cache but read only when the loader runs, after construction;
	 * CopyOnWriteArrayList lets the loader iterate a snapshot while other threads add lines.
	 */
	private final CopyOnWriteArrayList<String> headerLines = new CopyOnWriteArrayList<>();

	/**
	 * Creates the Web Console HTTP Server if the frontend is enabled.
	    */
	   @Inject
	   public WebConsoleHttpServerImpl(final HttpServerFactory httpServerFactory,
	                                   final ServerInfoProvider serverInfoProvider,
	                                   final ModuleConfiguration moduleConfiguration,
	                                   final ResourceProvider resourceProvider,
	                                   final KeyStoreInfoProvider keyStoreInfoProvider,
	                                   @ModuleProperty("Server.webconsole.frontend.maximumPoolSize") final IntegerConfig maxThreads,
	                                   @ModuleProperty("Server.webconsole.frontend.idleTimeout") final DurationConfig idleTimeout,
	                                   @ModuleProperty("Server.webconsole.contentSecurityPolicy") final StringConfig contentSecurityPolicy,
	                                   @ModuleProperty("Server.webconsole.securityHeaders") final StringConfig securityHeaders,
	                                   @ModuleProperty("Server.webconsole.frontend.ssl.enabled") final BooleanConfig sslEnabled,
	                                   @ModuleProperty("Server.webconsole.frontend.ssl.protocol") final StringConfig sslProtocol,
	                                   @ModuleProperty("Server.webconsole.frontend.ssl.stsIncludeSubdomains") final BooleanConfig stsIncludeSubdomains,
	                                   @ModuleProperty("Server.webconsole.frontend.ssl.stsMaxAgeDuration") final DurationConfig stsMaxAgeDuration,
	                                   @ModuleProperty("Server.webconsole.frontend.startSuspended") final BooleanConfig startSuspended,
	                                   @ModuleProperty("Server.webconsole.frontend.selectors") final IntegerConfig selectors,
	                                   @ModuleProperty("Server.webconsole.frontend.enabled") final BooleanConfig enabled,
	                                   @ModuleProperty("Server.webconsole.frontend.useInputDirectByteBuffers") final BooleanConfig useInputDirectByteBuffers,
	                                   @ModuleProperty("Server.webconsole.frontend.useOutputDirectByteBuffers") final BooleanConfig useOutputDirectByteBuffers) {
	       this.resourceProvider = resourceProvider;
	       // When the frontend is disabled no server is created and no handlers or head lines are
	       // registered.
	       if(enabled.get()) {
	           final KeyStoreInfo keyStoreInfo = keyStoreInfoProvider.getKeyStoreInfo();
	           final HttpServerConfig serverConfig = HttpServerConfig.builder()
	                   .port(serverInfoProvider.getWebConsolePort())
	                   .useInputDirectByteBuffers(useInputDirectByteBuffers)
	                   .useOutputDirectByteBuffers(useOutputDirectByteBuffers)
	                   .contentSecurityPolicy(contentSecurityPolicy)
	                   .maxThreads(maxThreads)
	                   .idleTimeout(idleTimeout)
	                   .securityHeaders(securityHeaders)
	                   .startSuspended(startSuspended.get())
	                   .selectors(selectors.get())
	                   .sslConfig(SslConfig.builder()
	                           .enableSNIHostCheck(new BooleanConfig(false))
	                           .port(serverInfoProvider.getWebConsolePort())
	                           .enabled(sslEnabled)
	                           .keyStoreInfo(keyStoreInfo)
	                           .protocol(sslProtocol)
	                           .stsIncludeSubdomains(stsIncludeSubdomains)
	                           .stsMaxAgeDuration(stsMaxAgeDuration)
	                           .build())
	                   .build();
	           this.server = httpServerFactory.createServer(serverConfig);
	           assert server != null;
	           // Only the first module whose expose() is true is mounted at "/primary"; later
	           // exposed modules are not.
	           boolean first = true;
	           for (final N6Module n6Module : moduleConfiguration.getModules()) {
	            if (first && n6Module.expose()) {
	                   first = false;
	                   addResourceHandler("/primary", n6Module.getResourcePath());
	               }
	               // Example: a module named "Reports" serves the main page at "/reports" and,
	               // when it has a resource path R, maps "/reports/css", "/reports/images" and
	               // "/reports/scripts" to R + "/css", R + "/images" and R + "/scripts".
	               final String modulePath = "/" + n6Module.getName().toLowerCase();
	               addPathToPageTemplateMapping(modulePath);
	               final String resourcePath = n6Module.getResourcePath();
	               if (resourcePath != null) {
	                   addResourceType(modulePath, resourcePath, "/css");
	                   addResourceType(modulePath, resourcePath, "/images");
	                   addResourceType(modulePath, resourcePath, "/scripts");
	               }
	           }
	           // The root path also serves the main page, after every module path has been mapped.
	           addPathToPageTemplateMapping("/");
	           // Exposes the environment value to page scripts as the global n6Env; adding the
	           // line also clears the page cache.
	           addLineToHtmlHead("<script type=\"text/javascript\">var n6Env ='" + serverInfoProvider.getEnvironment().get() + "'</script>");
	       }
	   }

	   private void addResourceType(final String modulePath, final String resourcePath, final String type) {
	       addResourceHandler(modulePath + type, resourcePath + type);
	   }

	@Override
	public void addHandler(final String contextPath, final RequestHandler requestHandler) {
		server.addHandler(contextPath, requestHandler);
	}

	@Override
	public void addResourceHandler(final String contextPath, final String resourceBase) {
		server.addResourceHandler(contextPath, resourceBase);
	}

	@Override
	public void addPathToPageTemplateMapping(final String contextPath) {
		// After the server has started, new page mappings are ignored without notice.
		if (server.isStarted()) {
			return;
		}
		server.addHandler(contextPath, (req, res) -> {
			// The cache is read on each request, so a page rebuilt after a new head line reaches
			// paths that were mapped earlier as well.
			final String mainPage = mainPageCache.get();
			Guards.swallow(() -> {
				res.setContentType("text/html");
				final ServletOutputStream outputStream = res.getOutputStream();
				outputStream.print(mainPage);
			});
			return true;
		});
	}
	
	@Override
	public void addLineToHtmlHead(String line) {
		headerLines.add(line);
		// Clearing makes the next get rebuild the page with the new line included.
		mainPageCache.clear();
	}
	
	@Override
	public void activateOnConfiguredPort() {
		server.activateOnConfiguredPort();
	}
}
