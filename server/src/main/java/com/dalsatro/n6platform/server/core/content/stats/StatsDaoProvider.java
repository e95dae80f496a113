/*
 * Creates the storage DAO for a given statistics provider.
 */
package com.dalsatro.n6platform.server.core.content.stats;

public interface StatsDaoProvider {
    StatsDao createStatsDao(StatisticsProvider statisticsProvider);
}
