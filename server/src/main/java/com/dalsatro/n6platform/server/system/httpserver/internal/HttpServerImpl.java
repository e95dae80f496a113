/*
 * Runs an embedded Jetty server and rebuilds it from recorded registrations each time it is
 * initialized. The add methods store servlet handlers, classpath resource handlers, page-template
 * mappings and extra handler suppliers. start() sets the started flag and calls initServer, which
 * builds a fresh Server with its own thread pool, session id manager, buffer pool and connectors,
 * stops the previous server, and then has startServer turn the stored registrations into a new
 * ContextHandlerCollection. Port and SSL config listeners call initServer again, so those changes
 * rebuild the whole server, while idle-timeout changes are pushed into the live connectors. The
 * suspended flag turns start() into a no-op until activateOnConfiguredPort clears it.
 */
package com.dalsatro.n6platform.server.system.httpserver.internal;

import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.IncidentUtil;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.system.httpserver.CspResourceService;
import com.dalsatro.n6platform.server.system.httpserver.HttpRequestInfo;
import com.dalsatro.n6platform.server.system.httpserver.HttpServer;
import com.dalsatro.n6platform.server.system.httpserver.HttpServerConfig;
import com.dalsatro.n6platform.server.system.httpserver.HttpServerPoolMetrics;
import com.dalsatro.n6platform.server.system.httpserver.HttpSessionConfig;
import com.dalsatro.n6platform.server.system.httpserver.RequestHandler;
import com.dalsatro.n6platform.server.system.httpserver.ResponseUtils;
import com.dalsatro.n6platform.server.system.httpserver.SslConfig;
import com.dalsatro.n6platform.server.system.threads.ExecutorServiceProvider;
import com.dalsatro.n6platform.server.system.threads.ThreadPoolConfiguration;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.Streams;
import com.dalsatro.n6platform.util.datastructures.Pair;
import com.dalsatro.n6platform.util.function.CheckedComputable;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.ArrayByteBufferPool;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.session.DefaultSessionIdManager;
import org.eclipse.jetty.session.SessionIdManager;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerImpl implements HttpServer, LifeCycleComponent {

	/**
	 * Applied to every servlet context as its maximum form content size, so form bodies of up to
	 * 100,000,000 bytes are accepted.
	 */
	private static final int MAX_FORM_CONTENT_SIZE = 100_000_000;
	/**
	 * Configured max-form-keys values at or below this are ignored, so the configured value only
	 * ever raises the form-key limit and never lowers it.
	 */
	private static final int JETTY_MAX_FORM_KEYS_DEFAULT = 1000;

	private static final Logger LOG = LoggerFactory.getLogger(HttpServerImpl.class);

	private final ExecutorServiceProvider executorServiceProvider;
	private final IncidentTracker incidentTracker;

	/**
	 * Holds the current Server, which each initServer replaces; shutdown, join, the pool metrics
	 * and startServer all read it from here.
	 */
	private final AtomicReference<Server> serverRef = new AtomicReference<>();
	private final AtomicReference<ServerConnector> httpConnectorRef = new AtomicReference<>();
	/**
	 * Rebuilt on each initialization with one connector per SSL config that is enabled and has a
	 * valid keystore; it is copy-on-write because the idle-timeout listener and toString iterate
	 * over it while a rebuild may clear it.
	 */
	private final CopyOnWriteArrayList<ServerConnector> httpsConnectorRefs = new CopyOnWriteArrayList<>();

	/**
	 * Set only when a session config exists; addHandler checks it to decide whether contexts get a
	 * session handler.
	 */
	private final AtomicReference<SessionIdManager> sessionManagerRef = new AtomicReference<>();
	/**
	 * Keyed by context path, so registering a second handler for the same path replaces the first.
	 */
	private final Map<String, RequestHandler> handlerMap = new HashMap<>();
	private final List<ResourceHandlerConfig> resourceHandlerConfigs = new ArrayList<>();
	/**
	 * Unlike the other registration lists, this one can still grow after start, which is why its
	 * add method is synchronized with initServer.
	 */
	private final List<Pair<String, String>> pathToResourceMap = new ArrayList<>();

	/**
	 * Suppliers are called again on every startServer, so each rebuilt server gets handlers that
	 * its suppliers produce anew.
	 */
	private final List<Supplier<Handler>> extraHandlerSuppliers = new CopyOnWriteArrayList<>();
	private final AtomicBoolean started = new AtomicBoolean();
	private final AtomicBoolean suspended = new AtomicBoolean();
	/**
	 * Replaced on every startServer and null until the first one, which
	 * getContextHandlerCollection enforces.
	 */
	private ContextHandlerCollection contextHandlerCollection;
	private final HttpServerConfig serverConfig;

	public HttpServerImpl(
			ExecutorServiceProvider executorServiceProvider,
			IncidentTracker incidentTracker,
			LifeCycleManager lifeCycleManager,
			HttpServerConfig serverConfig
	) {
		this.executorServiceProvider = executorServiceProvider;
		this.incidentTracker = incidentTracker;
		this.serverConfig = serverConfig;
		// When the config starts suspended, start() does nothing until activateOnConfiguredPort.
		suspended.set(serverConfig.isStartSuspended());

		var port = serverConfig.getPort();
		// A port change rebuilds the whole server; initServer returns at once if the server was
		// never started or has been shut down.
		port.addListener(this::initServer);
		var sslConfigs = serverConfig.getSslConfig();
		for (var sslConfig : sslConfigs) {
			sslConfig.addListener(this::initServer);
		}
		var idleTimeout = serverConfig.getIdleTimeout();
		// The idle timeout is set on the existing connectors in place, with no rebuild; both
		// listeners skip connectors that do not exist.
		idleTimeout.addListener(() -> {
			Optional.ofNullable(httpConnectorRef.get())
					.ifPresent(e -> e.setIdleTimeout(idleTimeout.getMilliseconds()));
		});
		idleTimeout.addListener(() -> {
			for (var httpsConnectorRef : httpsConnectorRefs) {
				httpsConnectorRef.setIdleTimeout(idleTimeout.getMilliseconds());
			}
		});
		lifeCycleManager.register(this);
	}

	/**
	 * register Handler for given Path
	 */
	@Override
	public void addHandler(String contextPath, RequestHandler requestHandler) {
		// Throws IllegalStateException once started, because handlers are only read while
		// startServer builds the context collection.
		assertNotStarted();
		handlerMap.put(contextPath, requestHandler);
	}

	/**
	 * register Classpath Resource Handler for given Path
	 */
	@Override
	public void addResourceHandler(String contextPath, String resourceBase) {
		assertNotStarted();
		// A null path manipulator is handed on to CspResourceService.
		addResourceHandler(contextPath, resourceBase, null);
	}

	/**
	 * register Classpath Resource Handler for given Path
	 */
	@Override
	public void addResourceHandler(String contextPath, String resourceBase, UnaryOperator<String> pathManipulator) {
		assertNotStarted();
		resourceHandlerConfigs.add(new ResourceHandlerConfig(contextPath, resourceBase, pathManipulator));
	}

	/**
	 * Makes Jetty serve resources through a CspResourceService by overriding newResourceService;
	 * the CSP and the extra headers are read from the config once, when the handler is created.
	 */
	private ResourceHandler createCspResourceHandler(UnaryOperator<String> pathManipulator) {
		Map<String, String> headers = CspResourceService.extractHeaders(serverConfig);

		var resourceService = new CspResourceService(serverConfig.getContentSecurityPolicy(), headers, pathManipulator);

		return new ResourceHandler() {
			@Override
			protected ResourceService newResourceService() {
				return resourceService;
			}
		};
	}

	@Override
	public synchronized void addPathToPageTemplateMapping(String contextPath, String pageTemplatePath) {
		var path2ResourcePair = new Pair<>(contextPath, pageTemplatePath);
		pathToResourceMap.add(path2ResourcePair);

		// On a running server the mapping is also added to the live collection and its context
		// handler started by hand; the pair stays in pathToResourceMap so that later rebuilds
		// include it.
		if (started.get()) {
			var resourceHandler = addPathToResource(contextHandlerCollection, path2ResourcePair, createCspResourceHandler(null));
			Guards.uncheckedR(resourceHandler::start);
		}
	}

	@Override
	public void suspendAndReleasePort() throws Exception {
		// Set before shutdown so that a later start() stays a no-op until activateOnConfiguredPort
		// clears the flag.
		suspended.set(true);
		shutdown();
	}

	@Override
	public void activateOnConfiguredPort() {
		suspended.set(false);
		start();
	}

	/**
	 * start server
	 */
	@Override
	public void start() {
		// While suspended, start() neither sets started nor builds a server.
		if (!suspended.get()) {
			started.set(true);
			initServer();
		}
	}

	private void assertNotStarted() {
		if (started.get())
			throw new IllegalStateException("Can't register handler after server started.");
	}

	/**
	 * Synchronized so that config listeners, start() and live page-template additions do not build
	 * or swap servers at the same time.
	 */
	private synchronized void initServer() {
		if (!started.get())
			return;

		Server oldServer = serverRef.get();
		var threadPoolConfiguration = new ThreadPoolConfiguration();
		threadPoolConfiguration.setMaximumPoolSize(serverConfig.getMaxThreads());
		threadPoolConfiguration.setThreadKeepAliveTime(serverConfig.getThreadKeepAlive());
		// The provider must return a ThreadPoolExecutor, because N6JettyThreadPool and the pool
		// metrics need its counters; the pool name carries the configured HTTP port.
		ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executorServiceProvider.newCachedThreadPool(
				HttpServerImpl.class
				, "HTTP Server:" + serverConfig.getPort().get()
				, threadPoolConfiguration
		);
		var server = new Server(new N6JettyThreadPool(threadPoolExecutor));
		// Jetty then stops this server when the JVM shuts down.
		server.setStopAtShutdown(true);
		initSessionManager(server);
		initByteBuffers(server);
		initServerConnectors(server);

		// startServer reads the server from serverRef, so it must be set first; the old server is
		// stopped before the new one starts so that its ports are free.
		serverRef.set(server);
		Guards.unchecked(() -> {
			if (oldServer != null) {
				oldServer.stop();
			}
			startServer();
		});
	}

	private void initServerConnectors(Server server) {
		// The HTTP connector is kept unless some HTTPS connector takes the HTTP port.
		boolean requiresHttpConnector = true;

		httpsConnectorRefs.clear();
		for (var sslConfig : serverConfig.getSslConfig()) {
			if (isSslEnabled(sslConfig)) {
				int httpPort = serverConfig.getPort().get();
				int httpsPort = sslConfig.resolvedSslPort(httpPort);
				// For example, with HTTP port 8080, an SSL config resolving to 8443 leaves both
				// connectors, but one resolving to 8080 removes the plain HTTP connector, since
				// both cannot bind the same port.
				requiresHttpConnector = requiresHttpConnector && httpPort != httpsPort;
				var httpsConnector = ServerConnectors.createConnector(serverConfig, server, sslConfig);
				server.addConnector(httpsConnector);
				httpsConnectorRefs.add(httpsConnector);
			}
		}

		if (requiresHttpConnector) {
			var httpConnector = ServerConnectors.http(serverConfig, server);
			server.addConnector(httpConnector);
			this.httpConnectorRef.set(httpConnector);
		} else {
			// Cleared so that the idle-timeout listener, toString and getBaseUrl do not use a
			// connector of the old server.
			this.httpConnectorRef.set(null);
		}
	}

	private void initByteBuffers(Server server) {
		ArrayByteBufferPool byteBufferPool = new ArrayByteBufferPool();
		server.addBean(byteBufferPool);
	}

	private boolean isSslEnabled(SslConfig sslConfig) {
		// Null configs count as disabled; an enabled config without a valid keystore logs a
		// warning and gets no HTTPS connector.
		boolean sslEnabled = sslConfig != null && sslConfig.getEnabled().get();
		if (sslEnabled) {
			if (sslConfig.hasValidKeyStore()) {
				return true;
			} else {
				LOG.warn("SSL enabled for https without valid keystore, switching to non-https mode.");
				return false;
			}
		}
		return false;
	}

	private void initSessionManager(Server server) {
		var sessionConfig = serverConfig.getSessionConfig();
		if (sessionConfig != null) {
			LOG.info("Creating SessionIdManager");
			DefaultSessionIdManager sessionIdManager = new DefaultSessionIdManager(server);
			server.addBean(sessionIdManager);
			StringConfig workerName = sessionConfig.getWorkerName();
			// The worker name is set only when it is both configured and non-null; otherwise
			// Jetty's default is kept.
			if (workerName != null && workerName.get() != null) {
				sessionIdManager.setWorkerName(workerName.get());
			}
			sessionManagerRef.set(sessionIdManager);
		}
	}

	private void startServer() throws Exception {
		var server = serverRef.get();
		// A new collection per start, because the previous one belongs to the stopped server.
		contextHandlerCollection = new ContextHandlerCollection();
		// Order of handlers: servlet handlers, resource handlers, page templates, then extra
		// suppliers; handlerMap is a HashMap, so servlet contexts have no fixed order among
		// themselves.
		for (var entry : handlerMap.entrySet()) {
			addHandler(contextHandlerCollection, new Pair<>(entry.getKey(), entry.getValue()));
		}
		for (var resourceHandlerConfig : resourceHandlerConfigs) {
			addResourceHandler(contextHandlerCollection, resourceHandlerConfig);
		}
		for (var path2resourcePair : pathToResourceMap) {
			addPathToResource(contextHandlerCollection, path2resourcePair, createCspResourceHandler(null));
		}

		for (var extraHandlerSupplier : extraHandlerSuppliers) {
			contextHandlerCollection.addHandler(extraHandlerSupplier.get());
		}

		final Handler handler = contextHandlerCollection;

		server.setHandler(handler);
		server.start();
	}

	private void addResourceHandler(
			ContextHandlerCollection contextHandlerCollection,
			ResourceHandlerConfig config
	) {
		var contextHandler = addContext(contextHandlerCollection, config.contextPath());
		var handler = createCspResourceHandler(config.pathManipulator());
		// The resource base is looked up on the classpath, not the file system.
		handler.setBaseResource(ResourceFactory.of(handler).newClassLoaderResource(config.resourceBase()));
		contextHandler.setHandler(handler);
	}

	/**
	 * Serves the template's directory from the classpath with the template file as welcome file.
	 */
	private ContextHandler addPathToResource(
			ContextHandlerCollection contextHandlerCollection,
			Pair<String, String> pair,
			ResourceHandler handler)
	{
		var contextHandler = addContext(contextHandlerCollection, pair.getA());
		// Splits the template path at its last slash: for example "/web/app/index.html" gives the
		// base "/web/app" and the welcome file "index.html"; the path must contain a slash, since
		// otherwise substring(0, -1) throws.
		String pathResource = pair.getB().substring(0, pair.getB().lastIndexOf('/'));
		var file = pair.getB().substring(pathResource.length());
		handler.setWelcomeFiles(new String[]{ file.substring(1) });
		handler.setBaseResource(ResourceFactory.of(handler).newClassLoaderResource(pathResource));
		contextHandler.setHandler(handler);
		return contextHandler;
	}

	private void addHandler(ContextHandlerCollection contextHandlerCollection, Pair<String, RequestHandler> pair) {
		// Read once per context and reused for every request it serves.
		Map<String, String> headers = CspResourceService.extractHeaders(serverConfig);

		var servletContextHandler = new ServletContextHandler();
		servletContextHandler.setContextPath(normalizeContextPath(pair.getA()));
		// A request for the bare context path, with no trailing slash, still reaches the servlet.
		servletContextHandler.setAllowNullPathInContext(true);
		servletContextHandler.setMaxFormContentSize(MAX_FORM_CONTENT_SIZE);

		if (serverConfig.getMaxFormKeys() != null && serverConfig.getMaxFormKeys().get() > JETTY_MAX_FORM_KEYS_DEFAULT) {
			servletContextHandler.setMaxFormKeys(serverConfig.getMaxFormKeys().get());
		}

		// Contexts get sessions only when initSessionManager created an id manager.
		if (sessionManagerRef.get() != null) {
			servletContextHandler.setSessionHandler(createSessionHandler());
		}
		RequestHandler requestHandler = pair.getB();
		HttpServlet servlet = new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) {
				// handled starts true so that an exception is only tracked as an incident and does
				// not also set a 404.
				boolean handled = true;
				boolean handedOver = false;
				try {
					CspResourceService.setCspHeaders(response, serverConfig.getContentSecurityPolicy(), headers);
					ResponseUtils.setStaticResourceHeaders(response, request.getRequestURI());
					// handedOver is set only after handOver returns, so takeBack runs only for a
					// completed handOver; peekLast in the catch block names the handler class in
					// the incident text.
					Responsible.handOver(requestHandler.getClass());
					handedOver = true;
					handled = requestHandler.handle(request, response);
				} catch (Throwable t) {
					Class<?> responsible = Responsible.peekLast();
					incidentTracker.track(
							HttpServerImpl.class,
							IncidentUtil.getRootCauseName(t) + " while handling HTTP request" + (responsible == null ? "" : " in " + IncidentUtil.getSimpleNameWithOuterClass(responsible)),
							new HttpRequestInfo(request),
							null,
							t);
				} finally {
					if (handedOver) {
						Responsible.takeBack();
					}
				}
				// A handler that returns false means it did not handle the request, which becomes
				// a 404.
				if (!handled) {
					response.setStatus(HttpStatus.NOT_FOUND_404);
				}
			}
		};
		servletContextHandler.addServlet(new ServletHolder(servlet), "/*");
		contextHandlerCollection.addHandler(servletContextHandler);
	}

	private ContextHandler addContext(ContextHandlerCollection contextHandlerCollection, String contextPath) {
		var contextHandler = new ContextHandler();
		contextHandler.setContextPath(normalizeContextPath(contextPath));
		contextHandlerCollection.addHandler(contextHandler);
		return contextHandler;
	}

	/**
	 * Examples: null, "", "  " and "." become "/", "api/" becomes "/api", " /x " becomes "/x", and
	 * "/" stays "/".
	 */
	private String normalizeContextPath(String contextPath) {
		if (contextPath == null) return "/";
		String normalized = contextPath.strip();
		if (normalized.isEmpty() || ".".equals(normalized)) return "/";
		if (!normalized.startsWith("/")) normalized = "/" + normalized;
		if (normalized.length() > 1 && normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() -1);
		return normalized;
	}

	/**
	 * Returns null when there is no session config; addHandler calls it only when a session id
	 * manager exists.
	 */
	private SessionHandler createSessionHandler() {
		SessionHandler sessionHandler = null;
		HttpSessionConfig sessionConfig = serverConfig.getSessionConfig();
		if (sessionConfig != null) {
			sessionHandler = new SessionHandler();
			sessionConfig.copySessionCookieConfig(sessionHandler.getSessionCookieConfig());
			sessionHandler.setSessionIdManager(sessionManagerRef.get());
			if (sessionConfig.getSessionTimeout() != null) {
				// The Duration is cut to whole seconds and cast to int for Jetty's inactivity
				// interval.
				sessionHandler.setMaxInactiveInterval((int) sessionConfig.getSessionTimeout().toSeconds());
			}
			var sameSite = Optional.ofNullable(sessionConfig.getSameSite())
					.map(StringConfig::get);
			if (sameSite.isPresent()) {
				// The configured value is upper-cased to match the enum, so "lax" becomes LAX; a
				// name outside the enum makes valueOf throw IllegalArgumentException.
				sessionHandler.setSameSite(HttpCookie.SameSite.valueOf(sameSite.get().toUpperCase()));
			}
		}
		return sessionHandler;
	}

	/**
	 * Shutdown server and wait for it to stop
	 */
	@Override
	public void shutdown() throws Exception {
		// Cleared first so that port or SSL listeners firing during or after shutdown do not
		// rebuild the server.
		started.set(false);
		Server server = serverRef.get();
		if (server != null) {
			server.stop();
		}
		join();
	}

	/**
	 * Register extra handler supplier that will be called after all standard handlers are registered.
	 */
	@Override
	public void addCustomHandlerSupplier(Supplier<Handler> customHandlerSupplier) {
		// May be called at any time; a supplier first takes effect at the next startServer.
		extraHandlerSuppliers.add(customHandlerSupplier);
	}

	/**
	 * Wait for server to stop
	 */
	@Override
	public void join() throws InterruptedException {
		var server = serverRef.get();
		if (server != null) {
			server.join();
		}
	}

	@Override
	public void shutdownGracefully(long timeoutMs) throws Exception {
		Server server = serverRef.get();
		if (server != null) {
			// Has no effect when no server was ever built, since then shutdown is skipped
			// entirely.
			server.setStopTimeout(timeoutMs);
			shutdown();
		}
	}

	/**
	 * @return true if server is started
	 */
	@Override
	public boolean isStarted() {
		return started.get();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n-------------------------------------------");
		sb.append("\nStarted server with endpoint");
		// The local host's canonical name, lower-cased, is used for each endpoint line.
		String host = Guards.unchecked((CheckedComputable<String>) () -> InetAddress.getLocalHost().getCanonicalHostName().toLowerCase());
		for (ServerConnector httpsConnectorRef : httpsConnectorRefs) {
			sb.append("\nhttps://").append(host).append(":").append(httpsConnectorRef.getPort());
		}
		var http = httpConnectorRef.get();
		if (http != null) {
			sb.append("\nhttp://").append(host).append(":").append(http.getPort());
		}
		sb.append("\n-------------------------------------------");
		return sb.toString();
	}

	@Override
	public String getBaseUrl() {
		// Prefers the first HTTPS connector, falls back to the HTTP connector, and returns null
		// when neither exists, as before the first start.
		ServerConnector https = Streams.first(httpsConnectorRefs);
		if (https != null) {
			return "https://" + ServerInfoProvider.resolveHost() + ":" + https.getPort();
		} else {
			var http = httpConnectorRef.get();
			if (http != null) {
				return "http://" + ServerInfoProvider.resolveHost() + ":" + http.getPort();
			}
		}
		return null;
	}

	@Override
	public HttpServerPoolMetrics getPoolMetrics() {
		var server = serverRef.get();
		// Reports zeros before the first initialization; the cast holds because initServer always
		// builds the server on an N6JettyThreadPool.
		return server == null ? new HttpServerPoolMetrics(0, 0, 0) : ((N6JettyThreadPool) server.getThreadPool()).getHttpServerPoolMetrics();
	}

	@Override
	public int getPort() {
		// Each SSL config's resolvedSslPort is applied in turn to the running value, whether or
		// not that config is enabled: port 8080 with no SSL configs gives 8080, and with one
		// config resolving to 8443 it gives 8443.
		int port = serverConfig.getPort().get();
		for (var config : serverConfig.getSslConfig()) {
			port = config.resolvedSslPort(port);
		}
		return port;
	}

	@Override
	public ContextHandlerCollection getContextHandlerCollection() {
		if (contextHandlerCollection == null)
			throw new IllegalStateException("contextHandlerCollection not available before start()");
		return contextHandlerCollection;
	}
}
