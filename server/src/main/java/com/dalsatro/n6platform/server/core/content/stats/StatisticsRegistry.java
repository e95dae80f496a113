/*
 * Registers and unregisters statistics providers, optionally with a specific DAO provider for
 * storage, adds custom retrievers, and can suppress Prometheus export.
 */
package com.dalsatro.n6platform.server.core.content.stats;

public interface StatisticsRegistry {

    void registerStatistics(StatisticsProvider statisticsProvider);

    boolean unregisterStatistics(StatisticsProvider statisticsProvider);

    boolean unregisterStatistics(StatisticsProvider statisticsProvider, StatsDaoProvider statsDaoProvider);

    void registerStatistics(StatisticsProvider statisticsProvider, StatsDaoProvider statsDaoProvider);

    void registerCustomRetriever(StatisticsRetriever statisticsRetriever);

    void suppressPrometheusExport(boolean value);
}
