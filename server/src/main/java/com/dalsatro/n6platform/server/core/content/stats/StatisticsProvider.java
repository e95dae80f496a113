/*
 * A statistics source that exposes its columns and a hook to prepare a sample.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import java.util.List;

public interface StatisticsProvider extends BaseStatisticsProvider, PrometheusMetricsProvider {
    List<Column<?>> getColumns();
    void prepareSample();
}
