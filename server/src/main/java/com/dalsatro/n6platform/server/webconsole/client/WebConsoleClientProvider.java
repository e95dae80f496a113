/*
 * Creates web console clients from a URL, optionally with a port and a keep-alive flag. Guice uses
 * WebConsoleClientProviderImpl when no explicit binding is given.
 */
package com.dalsatro.n6platform.server.webconsole.client;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.webconsole.client.internal.WebConsoleClientProviderImpl;

@ImplementedBy(WebConsoleClientProviderImpl.class)
public interface WebConsoleClientProvider {
    WebConsoleClient createWebConsoleClient(String url, int port);

    WebConsoleClient createWebConsoleClient(String url, int port, boolean keepAlive);

    WebConsoleClient createWebConsoleClient(String url);
}
