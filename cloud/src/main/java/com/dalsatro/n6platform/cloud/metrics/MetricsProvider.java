package com.dalsatro.n6platform.cloud.metrics;

import java.util.Map;

/**
 * Called on every poll; keys should stay unique across providers when case is ignored.
 */
public interface MetricsProvider {

    /**
     * Provides metrics (name, value) for the metric provider
     *
     * @return metrics
     */
    Map<String, Long> getMetrics();
}
