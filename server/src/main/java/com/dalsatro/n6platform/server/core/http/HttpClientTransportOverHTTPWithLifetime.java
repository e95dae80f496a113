/*
 * HTTP transport whose connection pools limit how long each connection lives. Any pool factory set
 * on it is replaced by one that builds a DuplexConnectionPool per destination, sized by the
 * client's per-destination limit and given the configured maximum duration.
 */
package com.dalsatro.n6platform.server.core.http;

import org.eclipse.jetty.client.ConnectionPool;
import org.eclipse.jetty.client.DuplexConnectionPool;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;

public class HttpClientTransportOverHTTPWithLifetime extends HttpClientTransportOverHTTP
{
	private final long maxConnectionLifetimeMs;

	public HttpClientTransportOverHTTPWithLifetime(ClientConnector clientConnector, long maxConnectionLifetimeMs)
	{
		super(clientConnector);
		this.maxConnectionLifetimeMs = maxConnectionLifetimeMs;
	}

	@Override
	public void setConnectionPoolFactory(ConnectionPool.Factory connectionPoolFactory) {
		// The passed factory is ignored; every destination gets this duplex pool instead.
		ConnectionPool.Factory duplexConnectionPoolFactory = destination -> {
			// getHttpClient() is read when a destination's pool is created, so the client's
			// maximum connections per destination at that time applies.
			DuplexConnectionPool pool = new DuplexConnectionPool(destination, getHttpClient().getMaxConnectionsPerDestination());

			pool.setMaxDuration(maxConnectionLifetimeMs);

			return pool;
		};
		super.setConnectionPoolFactory(duplexConnectionPoolFactory);
	}
}
