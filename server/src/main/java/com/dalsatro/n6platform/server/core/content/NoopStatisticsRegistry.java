/*
 * A StatisticsRegistry that ignores every call: registrations, custom retrievers and the export
 * switch have no effect and nothing is kept.
 */
package com.dalsatro.n6platform.server.core.content;

import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRegistry;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRetriever;
import com.dalsatro.n6platform.server.core.content.stats.StatsDaoProvider;

public class NoopStatisticsRegistry implements StatisticsRegistry {
    @Override
    public void registerStatistics(StatisticsProvider statisticsProvider) {
        // NOOP
    }

    @Override
    public void registerStatistics(StatisticsProvider provider, StatsDaoProvider statsDaoProvider) {
        // NOOP
    }

    @Override
    public void registerCustomRetriever(StatisticsRetriever statisticsRetriever) {
        // NOOP
    }

    /**
     * Accepts either state and has no effect.
     */
    @Override
    public void suppressPrometheusExport(boolean state) {
        // NOOP
    }

    /**
     * Always false, since nothing is ever registered to remove.
     */
    @Override
    public boolean unregisterStatistics(StatisticsProvider provider, StatsDaoProvider statsDaoProvider) {
        return false;
    }

    @Override
    public boolean unregisterStatistics(StatisticsProvider statisticsProvider) {
        return false;
    }
}
