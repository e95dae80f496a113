/*
 * Registers a source of named metric values with the metrics subsystem.
 */
package com.dalsatro.n6platform.cloud.metrics;

import com.google.inject.ImplementedBy;

@ImplementedBy(MetricsManagerImpl.class)
public interface MetricsManager {
    void register(MetricsProvider metricsProvider);
}
