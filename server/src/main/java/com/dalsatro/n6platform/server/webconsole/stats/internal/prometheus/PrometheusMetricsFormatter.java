package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import com.dalsatro.n6platform.server.core.exceptions.DetailsString;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;

import io.prometheus.metrics.model.snapshots.PrometheusNaming;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Writes the samples of {@link PrometheusCollector}s as gauges in the Prometheus text exposition
 * format, which OpenMetrics readers accept as well.
 */
public class PrometheusMetricsFormatter {

    private static final String OPEN_METRICS = "application/openmetrics-text";
    private static final String OPEN_METRICS_CONTENT_TYPE = OPEN_METRICS + "; version=1.0.0; charset=utf-8";
    private static final String TEXT_CONTENT_TYPE = "text/plain; version=0.0.4; charset=utf-8";

    private final IncidentTracker incidentTracker;
    private final FunctionalArea functionalArea;

    public PrometheusMetricsFormatter(IncidentTracker incidentTracker, FunctionalArea functionalArea) {
        this.incidentTracker = incidentTracker;
        this.functionalArea = functionalArea;
    }

    /**
     * A collector that fails is reported as an incident and left out; the others are still written.
     * HELP and TYPE come once per metric name, before its first sample.
     */
    public void writeFormat(Writer writer, Stream<PrometheusCollector> collectors) throws IOException {
        Set<String> described = new HashSet<>();
        Iterator<PrometheusCollector> iterator = collectors.iterator();
        while (iterator.hasNext()) {
            PrometheusCollector collector = iterator.next();
            StringBuilder lines = new StringBuilder();
            try {
                collector.preCollect();
                collector.collect().forEach(sample -> {
                    if (described.add(sample.getName())) {
                        lines.append("# HELP ").append(sample.getName()).append(' ')
                                .append(escape(collector.description(), false)).append('\n');
                        lines.append("# TYPE ").append(sample.getName()).append(" gauge\n");
                    }
                    appendSample(lines, sample);
                });
            } catch (RuntimeException e) {
                incidentTracker.track(PrometheusMetricsFormatter.class, "Failed to collect Prometheus metrics",
                        new DetailsString(collector.name()), functionalArea, e);
                continue;
            }
            writer.write(lines.toString());
        }
    }

    private static void appendSample(StringBuilder lines, PrometheusSample sample) {
        lines.append(sample.getName());
        List<String> names = sample.getLabelNames();
        List<String> values = sample.getLabelValues();
        if (!names.isEmpty()) {
            lines.append('{');
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) lines.append(',');
                lines.append(names.get(i)).append("=\"").append(escape(values.get(i), true)).append('"');
            }
            lines.append('}');
        }
        lines.append(' ').append(format(sample.getValue())).append('\n');
    }

    private static String format(double value) {
        if (Double.isNaN(value)) return "NaN";
        if (Double.isInfinite(value)) return value > 0 ? "+Inf" : "-Inf";
        return Double.toString(value);
    }

    private static String escape(String text, boolean labelValue) {
        if (text == null) return "";
        String escaped = text.replace("\\", "\\\\").replace("\n", "\\n");
        return labelValue ? escaped.replace("\"", "\\\"") : escaped;
    }

    /**
     * OpenMetrics when the scraper accepts it, else the text format 0.0.4.
     */
    public String contentType(String acceptHeader) {
        return acceptHeader != null && acceptHeader.contains(OPEN_METRICS) ? OPEN_METRICS_CONTENT_TYPE : TEXT_CONTENT_TYPE;
    }

    /**
     * Turns any text into a legal metric name: illegal characters, dots included, become '_', and
     * reserved suffixes such as _total are cut off. Applying it twice gives the same name.
     */
    public static String standardize(String name) {
        return PrometheusNaming.prometheusName(PrometheusNaming.sanitizeMetricName(name));
    }
}
