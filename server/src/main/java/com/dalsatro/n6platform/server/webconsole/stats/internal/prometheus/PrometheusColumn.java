/*
 * Describes a statistics column and how its values are exported to Prometheus.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import java.util.List;

public interface PrometheusColumn<T> {

    String getName();

    boolean exportToPrometheus();

    List<String> getColumnNames();

    Class<T> getDataType();

    boolean skipZeroValue();
}
