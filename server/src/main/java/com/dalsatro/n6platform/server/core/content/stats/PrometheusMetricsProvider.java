/*
 * Opt-in Prometheus settings for a statistics provider, all with defaults: no export, not all
 * columns, skip zero values, no labels and a no-op preCollect hook. description falls back to
 * metricsName, which falls back to getName.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

public interface PrometheusMetricsProvider extends BaseStatisticsProvider {
    default boolean exportToPrometheus() {
        return false;
    }

    default boolean exportAllColumnsToPrometheus() {
        return false;
    }

    default boolean skipZeroValueToExport() {
        return true;
    }

    default String description() {
        return metricsName();
    }

    default String metricsName() {
        return getName();
    }

    default Map<String, Supplier<Object>> labels() {
        return Collections.emptyMap();
    }

    default void preCollect() {
    }
}
