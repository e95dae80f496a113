package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import java.util.List;

/**
 * One value of a metric with its labels; names and values are index-aligned.
 */
public class PrometheusSample {

    private final String name;
    private final List<String> labelNames;
    private final List<String> labelValues;
    private final double value;
    /**
     * When the value was sampled. The formatter does not write it: its lines serve both the text
     * and the OpenMetrics format, which count timestamps in different units, so the scrape time
     * applies.
     */
    private final long timestampMs;

    public PrometheusSample(String name, List<String> labelNames, List<String> labelValues, double value, long timestampMs) {
        this.name = name;
        this.labelNames = labelNames;
        this.labelValues = labelValues;
        this.value = value;
        this.timestampMs = timestampMs;
    }

    public String getName() {
        return name;
    }

    public List<String> getLabelNames() {
        return labelNames;
    }

    public List<String> getLabelValues() {
        return labelValues;
    }

    public double getValue() {
        return value;
    }
}
