/*
 * Guice singleton that owns one Jetty HttpClient, started when the provider is constructed and
 * shared by every WebConsoleClientImpl it creates. The injected constructor registers the provider
 * with the lifecycle manager, whose shutdown call stops the shared client for all of those
 * clients.
 */
package com.dalsatro.n6platform.server.webconsole.client.internal;

import static com.dalsatro.n6platform.util.basic.Guards.unchecked;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.http.HttpClients;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.webconsole.client.WebConsoleClient;
import com.dalsatro.n6platform.server.webconsole.client.WebConsoleClientProvider;

import java.net.URI;

import org.eclipse.jetty.client.HttpClient;

@Singleton
public class WebConsoleClientProviderImpl implements WebConsoleClientProvider, LifeCycleComponent {
    private final HttpClient httpClient = HttpClients.create(true);

    @Inject
    public WebConsoleClientProviderImpl(LifeCycleManager lifeCycleManager) {
        // Starts the HTTP client before registering, so clients can be created and used as soon as
        // construction finishes.
        this();
        lifeCycleManager.register(this);
    }

    public WebConsoleClientProviderImpl() {
        unchecked(httpClient::start);
    }

    @Override
    public WebConsoleClient createWebConsoleClient(String host, int port) {
        return createWebConsoleClient(host, port, false);
    }

    @Override
    public WebConsoleClient createWebConsoleClient(String host, int port, boolean ssl) {
        return new WebConsoleClientImpl(host, port, httpClient, ssl);
    }

    @Override
    public WebConsoleClient createWebConsoleClient(String url) {
        URI uri = URI.create(url);
        // A scheme of https, in any letter case, selects ssl; host and port are taken from the
        // parsed URI as they stand.
        return createWebConsoleClient(uri.getHost(), uri.getPort(), "https".equalsIgnoreCase(uri.getScheme()));
    }

    @Override
    public void start() {

    }

    @Override
    public void shutdown() {
        // Stops the shared client, so every web console client made by this provider stops
        // working.
        unchecked(httpClient::stop);
    }
}
