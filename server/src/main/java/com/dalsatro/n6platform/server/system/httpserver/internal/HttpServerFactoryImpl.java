/*
 * Guice singleton that creates HttpServerImpl instances from a server config, handing each one the
 * executor provider, incident tracker and lifecycle manager it was injected with. When the config
 * enables HTTP pool metrics, it also registers a statistics provider built on the new server, so
 * every such server gets its own entry.
 */
package com.dalsatro.n6platform.server.system.httpserver.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRegistry;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.system.httpserver.HttpServer;
import com.dalsatro.n6platform.server.system.httpserver.HttpServerConfig;
import com.dalsatro.n6platform.server.system.httpserver.HttpServerFactory;
import com.dalsatro.n6platform.server.system.httpserver.HttpServerStatisticsProvider;
import com.dalsatro.n6platform.server.system.threads.ExecutorServiceProvider;

@Singleton
public class HttpServerFactoryImpl implements HttpServerFactory{

    private final ExecutorServiceProvider executorServiceProvider;
    private final LifeCycleManager lifeCycleManager;
    private final IncidentTracker incidentTracker;
    private final StatisticsRegistry statisticsRegistry;

    @Inject
    public HttpServerFactoryImpl(ExecutorServiceProvider executorServiceProvider,
            LifeCycleManager lifeCycleManager,
            IncidentTracker incidentTracker,
            StatisticsRegistry statisticsRegistry) {
        this.executorServiceProvider = executorServiceProvider;
        this.lifeCycleManager = lifeCycleManager;
        this.incidentTracker = incidentTracker;
        this.statisticsRegistry = statisticsRegistry;
    }

    @Override
    public HttpServer createServer(HttpServerConfig serverConfig) {

        // Arguments go in the order HttpServerImpl expects, with the incident tracker ahead of the
        // lifecycle manager, which differs from this class's field order.
        HttpServerImpl httpServer = new HttpServerImpl(
                executorServiceProvider,
                incidentTracker,
                lifeCycleManager,
                serverConfig);
        // Every call builds a new server, and each one with metrics enabled registers its own
        // statistics provider.
        if(serverConfig.isEnableHttpPoolMetrics()){
            statisticsRegistry.registerStatistics(new HttpServerStatisticsProvider(httpServer));
        }
        return httpServer;
    }
}
