package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import java.util.stream.Stream;

/**
 * Collectors sharing a name are grouped in the registry and are included or excluded together by
 * name filters.
 */
public interface PrometheusCollector {

    /**
     * Short name used to group, filter and register collectors for exporting.
     */
    String name();

    /**
     * Description, or full name.
     */
    String description();

    /**
     * Is called before every scraping.
     */
    void preCollect();

    /**
     * Should create new Stream of samples with every call.
     */
    Stream<PrometheusSample> collect();

}
