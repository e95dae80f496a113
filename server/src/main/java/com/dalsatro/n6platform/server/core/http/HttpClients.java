/*
 * Static factories for Jetty HttpClient instances with different TLS, selector, thread-pool and
 * connection-lifetime setups. The create methods return clients that are not started, and the
 * createStarted variants start them through Guards.uncheckedR. Callers own the lifecycle of what
 * they get back, and stopSilently stops a client while swallowing failures.
 */
package com.dalsatro.n6platform.server.core.http;

import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.Guards;

import java.util.concurrent.Executor;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.util.ProcessorUtils;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public final class HttpClients {
	private HttpClients() { }

	/**
	 * @return Wrapped NOT STARTED HttpClient
	 */
	public static HttpClient create() {
		return new HttpClient();
	}

	public static HttpClient createStarted() {
		HttpClient httpClient = new HttpClient();
		// The client is started through the lifecycle, and Guards.uncheckedR wraps start, so no
		// checked exception is declared here.
		Guards.uncheckedR(((AbstractLifeCycle) httpClient)::start);
		return httpClient;
	}

	public static HttpClient create(boolean trustAll) {
		// Uses the default selector count: half the available processors, but at least one.
		return create(trustAll, selectors());
	}

	/**
	 * Support for SSL connection pooling limited age
	 */
	public static HttpClient create(long maxLifetimeMs)
	{
		// Uses a default SslContextFactory.Client without trust-all. Selectors and the executor
		// are left at the connector's defaults.
		SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
		ClientConnector clientConnector = new ClientConnector();

		clientConnector.setSslContextFactory(sslContextFactory);

		// Pooled connections created by this client live at most maxLifetimeMs.
		return new HttpClient(new HttpClientTransportOverHTTPWithLifetime(clientConnector, maxLifetimeMs));
	}

	/**
	 * Support for SSL connection pooling limited age
	 */
	public static HttpClient create(long maxLifetimeMs, Connection.Listener listener)
	{
		SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
		ClientConnector clientConnector = new ClientConnector();

		clientConnector.setSslContextFactory(sslContextFactory);
		HttpClient client = new HttpClient(new HttpClientTransportOverHTTPWithLifetime(clientConnector, maxLifetimeMs));
		// The listener is added as a bean of the client, not set on the connector.
		client.addBean(listener);
		return client;
	}


	public static HttpClient createStarted(boolean trustAll) {
		HttpClient httpClient = create(trustAll);
		Guards.uncheckedR(((AbstractLifeCycle) httpClient)::start);
		return httpClient;
	}

	public static HttpClient create(boolean trustAll, int selectors) {
		// When trustAll is true, the Jetty client SSL factory accepts any server certificate.
		SslContextFactory.Client sslContextFactory = new SslContextFactory.Client(trustAll);
		ClientConnector clientConnector = new ClientConnector();
		clientConnector.setSslContextFactory(sslContextFactory);
		clientConnector.setSelectors(selectors);
		return new HttpClient(new HttpClientTransportOverHTTP(clientConnector));
	}

	public static HttpClient create(SslContextFactory.Client sslContextFactory) {
		// A null factory falls back to the no-argument client with Jetty defaults.
		if (sslContextFactory == null) return create();

		ClientConnector clientConnector = new ClientConnector();
		clientConnector.setSslContextFactory(sslContextFactory);

		clientConnector.setSelectors(selectors());

		return new HttpClient(new HttpClientTransportOverHTTP(clientConnector));
	}

	public static HttpClient createStarted(boolean trustAll, int selectors) {
		HttpClient httpClient = create(trustAll, selectors);
		Guards.uncheckedR(((AbstractLifeCycle) httpClient)::start);
		return httpClient;
	}

	public static HttpClient create(int selectors, int corePool, int maxPool, String name) {
		QueuedThreadPool threadPool = new QueuedThreadPool();
		threadPool.setName(name);
		// A corePool of -1 or less keeps the default minimum, while 0 is applied. A maxPool of 0
		// or less keeps the default maximum.
		Conditions.iff( corePool > -1,  () -> threadPool.setMinThreads(corePool));
		Conditions.iff(maxPool > 0, () -> threadPool.setMaxThreads(maxPool));

		return create(selectors, threadPool);
	}

	public static HttpClient create(int selectors, Executor executor) {
		ClientConnector clientConnector = new ClientConnector();
		clientConnector.setExecutor(executor);
		// A selector count of zero or less keeps the connector's default number of selectors.
		Conditions.iff(selectors > 0, () -> clientConnector.setSelectors(selectors));
		return new HttpClient(new HttpClientTransportOverHTTP(clientConnector));
	}

	private static int selectors() {
		// For example, 8 processors give 4 selectors, and 1 processor gives 0, which Math.max
		// raises to 1.
		return Math.max(1, ProcessorUtils.availableProcessors() / 2);
	}

	public static void stopSilently(HttpClient httpClient) {
		if (httpClient != null) {
			// A null client is skipped, and any failure from stop is swallowed.
			Guards.swallowR(((AbstractLifeCycle) httpClient)::stop);
		}
	}
}
