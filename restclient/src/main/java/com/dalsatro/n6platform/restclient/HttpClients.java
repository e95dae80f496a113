/*
 * Builds Jetty HTTP clients: a default client, or one over an HTTP transport with a chosen
 * selector count and an optional SSL context factory.
 */
package com.dalsatro.n6platform.restclient;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ProcessorUtils;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public final class HttpClients {

	private HttpClients() {}

	public static HttpClient create() {
		return new HttpClient();
	}

	public static HttpClient create(SslContextFactory.Client sslContextFactory, int selectors) {
		if (sslContextFactory == null) {
			// Without SSL, a non-positive selector count falls back to the default client.
			return selectors > 0
					? new HttpClient(new HttpClientTransportOverHTTP(selectors))
					: create();
		} else {
			ClientConnector clientConnector = new ClientConnector();
			clientConnector.setSslContextFactory(sslContextFactory);
			clientConnector.setSelectors(selectors(selectors));
			return new HttpClient(new HttpClientTransportOverHTTP(clientConnector));
		}
	}

	private static int selectors(int selectors) {
		// With SSL, a non-positive count becomes half the available processors, at least one; for
		// example, 8 processors give 4.
		return selectors > 0
				? selectors
				: Math.max(1, ProcessorUtils.availableProcessors() / 2);
	}
}
