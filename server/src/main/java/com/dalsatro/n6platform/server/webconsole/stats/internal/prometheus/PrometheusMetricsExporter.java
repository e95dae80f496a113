/*
 * Serves three paths registered on the web console HTTP server, all handled by handle. The health
 * path writes a fixed text. The other two write PrometheusCollector samples through
 * PrometheusMetricsFormatter and/or library collector snapshots as OpenMetrics text, depending on
 * useSeparateHandler. Each response gets status 200, a content type the formatter picks from the
 * Accept header, and gzip compression when the client accepts it. Name filters come from repeated
 * name[] parameters and apply to both kinds of collectors. Write errors are logged and not
 * propagated.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.system.httpserver.RequestHandler;
import com.dalsatro.n6platform.server.webconsole.server.WebConsoleHttpServer;
import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.Strings;

import io.prometheus.metrics.config.PrometheusProperties;
import io.prometheus.metrics.config.PrometheusPropertiesLoader;
import io.prometheus.metrics.expositionformats.ExpositionFormats;
import io.prometheus.metrics.model.registry.PrometheusRegistry;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements access to data of prometheus metrics.
 * Metrics are providing by registered {@link PrometheusCollector}s in the {@link PrometheusCollectorRegistry} collector registry.
 * <p>
 * Available paths:
 * <ul>
 *     <li><code>/-/healthy</code>: Just a ping if the Exporter is Healthy. It always answers "Exporter is Healthy."</li>
 *     <li><code>/prometheus_metrics</code>: returns formatted {@link PrometheusCollector}s's samples, and also the
 *          {@link io.prometheus.metrics.model.registry.Collector}s's samples if
 *          <code>Server.prometheus.metricsExporter.useSeparateHandler=false</code>.</li>
 *     <li>
 *         <code>/prometheus_native_metrics</code>: returns formatted {@link io.prometheus.metrics.model.registry.Collector}s's samples
 *          and {@link PrometheusCollector} if <code>Server.prometheus.metricsExporter.useSeparateHandler=false</code>.
 *     </li>
 * </ul>
 *
 * @see io.prometheus.metrics
 * @see GrafanaRestClient
 */
@Singleton
public class PrometheusMetricsExporter implements RequestHandler {
    private static final Logger log = LoggerFactory.getLogger(PrometheusMetricsExporter.class);
    public static final FunctionalArea functionalArea = new FunctionalArea("Prometheus Metrics", "/server/images/monitoring.png", "Prometheus Metrics Exporter");
    private static final String HEALTHY_RESPONSE = "Exporter is Healthy.";
    /**
     * Health check path; it always answers that the Exporter is Healthy.
     */
    public static final String HEALTHY = "/-/healthy";
    public static final String PN_METRICS = "/prometheus_native_metrics";

    private final PrometheusCollectorRegistry prometheusCollectorRegistry;
    private final PrometheusMetricsFormatter formatter;
    private final BooleanConfig separateNativeHandler;
    private final PrometheusProperties prometheusProperties;
    private final ExpositionFormats expositionFormats;

    @Inject
    PrometheusMetricsExporter(WebConsoleHttpServer webConsoleHttpServer, IncidentTracker incidentTracker,
                              PrometheusCollectorRegistry prometheusCollectorRegistry,
                              @ModuleProperty("Server.prometheus.metricsExporter.useSeparateHandler")
                              BooleanConfig separateNativeHandler) {
        // Properties are loaded once at construction; expositionFormats built from them supplies
        // the OpenMetrics writer used by scrape.
        this.prometheusProperties = PrometheusPropertiesLoader.load();
        this.expositionFormats = ExpositionFormats.init(prometheusProperties.getExporterProperties());
        this.prometheusCollectorRegistry = prometheusCollectorRegistry;
        this.formatter = new PrometheusMetricsFormatter(incidentTracker, functionalArea);

        this.separateNativeHandler = separateNativeHandler;
        // All three paths map to this one instance, and handle tells them apart by the context
        // path.
        webConsoleHttpServer.addHandler(HEALTHY, this);
        webConsoleHttpServer.addHandler("/prometheus_metrics", this);
        webConsoleHttpServer.addHandler(PN_METRICS, this);
    }

    /**
     * It parses {@code GET} request in pattern ".../prometheus_metrics?{@code name[]}={Collectors names, or empty}",
     * and find the appropriate {@link PrometheusCollector}s, formats and outputs.
     */
    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response) {
        // Dispatch below uses contains on the context path, so the path need not match exactly.
        String contextPath = request.getContextPath();
        // try-with-resources closes the writer on every exit, including the early health return,
        // which also finishes the gzip stream so the compressed body is complete.
        try (Writer writer = prepareWriter(request, response)) {
            if (contextPath.contains(HEALTHY)) {
                writer.write(HEALTHY_RESPONSE);
                return true;
            }
            Set<String> includedNames = parse(request);
            // In separate mode the native path gets only library snapshots, and any other
            // non-health path gets only PrometheusCollector samples followed by "# EOF".
            if (separateNativeHandler.get()) { //If true return separate
                if (contextPath.contains(PN_METRICS)) {
                    scrape("application/openmetrics-text; version=1.0.0; charset=utf-8", includedNames, writer);
                } else {
                    formatter.writeFormat(writer, prometheusCollectorRegistry.findCollectors(includedNames));
                    writer.write("# EOF\n");
                }
            } else { //Or both together
                // In combined mode both go into one body, collector samples first and then the
                // OpenMetrics snapshot, with no separate "# EOF" written here.
                formatter.writeFormat(writer, prometheusCollectorRegistry.findCollectors(includedNames));
                scrape("application/openmetrics-text; version=1.0.0; charset=utf-8", includedNames, writer);
            }
        } catch (Exception e) {
            // Status 200 is already set and part of the body may be sent, so the client receives
            // whatever was written before the failure.
            log.warn("Failed to export metrics", e);
        }
        // Returns true on every path, including after an error.
        return true;
    }

    private void scrape(String format, Set<String> includedNames, Writer writer) throws IOException {
        PrometheusRegistry prometheusRegistry = prometheusCollectorRegistry.getPrometheusRegistry();
        // With no names every registered metric is scraped; otherwise only metrics whose names are
        // in the set.
        MetricSnapshots metricSnapshots = Guards.empty(includedNames) ? prometheusRegistry.scrape()
            : prometheusRegistry.scrape(includedNames::contains);
        // The exposition writer needs an OutputStream, so the snapshot is buffered in memory and
        // then decoded as UTF-8 into the response writer.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        expositionFormats.findWriter(format).write(out, metricSnapshots);
        writer.write(out.toString(StandardCharsets.UTF_8));
    }

    private Writer prepareWriter(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        // The content type comes from the formatter even when only OpenMetrics snapshots are sent.
        response.setContentType(formatter.contentType(request.getHeader("Accept")));
        String acceptEncoding = request.getHeader("Accept-Encoding");
        // Case-insensitive substring match, so "GZIP" or "deflate, gzip" both enable compression.
        if (Strings.containsIgnoreCase(acceptEncoding, "gzip")) {
            response.setHeader("Content-Encoding", "gzip");
            return new OutputStreamWriter(new GZIPOutputStream(response.getOutputStream()), StandardCharsets.UTF_8);
        } else {
            return new BufferedWriter(response.getWriter());
        }
    }

    private Set<String> parse(HttpServletRequest request) {
        // Repeated name[] values become an immutable set, so duplicates collapse; e.g.
        // name[]=jvm&name[]=jvm&name[]=db gives {jvm, db}. The empty-set argument is the fallback,
        // and downstream an empty set means no filter.
        return Conditions.map(request.getParameterValues("name[]"), Collections.emptySet(), names -> Set.copyOf(Arrays.asList(names)));
    }

}
