/*
 * Declares how HTTP servers are created from an HttpServerConfig. Guice binds it to
 * HttpServerFactoryImpl when no other binding is given, and the interface carries two default
 * settings as constants.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.system.httpserver.internal.HttpServerFactoryImpl;

import java.util.concurrent.TimeUnit;

@ImplementedBy(HttpServerFactoryImpl.class)
public interface HttpServerFactory {
    SizeConfig DEFAULT_BUFFER_SIZE = new SizeConfig(0);
    DurationConfig DEFAULT_THREAD_KEEPALIVE = new DurationConfig(10, TimeUnit.SECONDS);

    HttpServer createServer(HttpServerConfig config);

}
