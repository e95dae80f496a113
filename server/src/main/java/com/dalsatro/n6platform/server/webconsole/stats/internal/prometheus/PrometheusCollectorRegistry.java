/*
 * Keeps two kinds of collectors. PrometheusCollector instances are grouped in lists by name, and
 * library Collector and MultiCollector instances are held in its own PrometheusRegistry.
 * findCollectors returns the grouped collectors for the requested names, or all of them when none
 * are given, and returns nothing while export is suppressed. The first non-suppressed lookup also
 * triggers one Grafana restart annotation, guarded by an atomic flag. getPrometheusUrl builds a
 * query link for a statistics provider.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.webconsole.stats.internal.ManagedStatisticsProvider;
import com.dalsatro.n6platform.util.basic.Streams;

import io.prometheus.metrics.model.registry.Collector;
import io.prometheus.metrics.model.registry.MultiCollector;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * Holds {@link PrometheusCollector}s and other {@link Collector}s (from prometheus metrics) and finds({@code findCollectors()})
 * them for serving by {@link PrometheusMetricsExporter}.
 */
@Singleton
public class PrometheusCollectorRegistry {

    /**
     * ConcurrentHashMap with CopyOnWriteArrayList values lets collectors be registered while
     * scrapes are streaming; each list is iterated as a snapshot.
     */
    private final Map<String, List<PrometheusCollector>> collectors;
    private final PrometheusRegistry prometheusRegistry;

    private final ServerInfoProvider serverInfoProvider;
    private final GrafanaRestClient grafanaRestClient;

    private final BooleanConfig enabled;
    private final BooleanConfig suppressed;
    private final String prometheusBaseUrl;

    private final AtomicBoolean annotated;

    @Inject
    public PrometheusCollectorRegistry(
        ServerInfoProvider serverInfoProvider, GrafanaRestClient grafanaRestClient,
        @ModuleProperty("Server.prometheus.metrics.enabled") BooleanConfig enabled,
        @ModuleProperty("Server.prometheus.metrics.url") StringConfig prometheusUrl) {
        this.collectors = new ConcurrentHashMap<>();
        this.prometheusRegistry = new PrometheusRegistry();
        // Created here rather than injected and starts at false; only suppressPrometheusExport
        // changes it.
        this.suppressed = new BooleanConfig(false);
        this.annotated = new AtomicBoolean(false);

        this.serverInfoProvider = serverInfoProvider;
        this.grafanaRestClient = grafanaRestClient;
        this.enabled = enabled;
        // The base URL is read once at construction, whereas enabled is read on every isEnabled
        // call.
        this.prometheusBaseUrl = prometheusUrl.get();
    }

    public void register(PrometheusCollector collector) {
        // Several collectors may share a name; each call appends, so registering the same instance
        // twice lists it twice.
        collectors.computeIfAbsent(collector.name(), o -> new CopyOnWriteArrayList<>()).add(collector);
    }

    public boolean unregister(PrometheusCollector collector) {
        List<PrometheusCollector> prometheusCollectors = collectors.get(collector.name());
        if (prometheusCollectors == null || prometheusCollectors.isEmpty())
            return true;
        // Every collector in the list has the name the list is keyed by, so this removes all
        // collectors sharing that name, not only this instance. The result is false only when a
        // non-empty list had no match. An emptied list stays in the map.
        return prometheusCollectors.removeIf(prometheusCollector -> collector.name().equals(prometheusCollector.name()));
    }

    public void register(Collector collector) {
        this.prometheusRegistry.register(collector);
    }

    public void register(MultiCollector collector) {
        this.prometheusRegistry.register(collector);
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void suppressPrometheusExport(boolean suppress) {
        this.suppressed.set(suppress);
    }

    public Stream<PrometheusCollector> findCollectors(Set<String> includedNames) {
        if (suppressed.get())
            return Stream.of();
        // compareAndSet lets only the first caller annotate, even across threads; the flag stays
        // set whatever the annotation's outcome.
        if (annotated.compareAndSet(false, true))
            grafanaRestClient.annotateApplicationInfo();
        // With no names, every collector is returned. Otherwise each name maps to its list and
        // unknown names are skipped; e.g. {"jvm", "missing"} yields only jvm's collectors.
        return includedNames.isEmpty()
            ? collectors.values().stream().flatMap(Collection::stream)
            : Streams.of(includedNames)
                .map(collectors::get)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream);
    }

    public PrometheusRegistry getPrometheusRegistry() {
        return prometheusRegistry;
    }

    public String getPrometheusUrl(ManagedStatisticsProvider statisticsProvider) {
        // Appends a URL-encoded selector of the form name{env="...",host="...",component="..."} to
        // the base URL. Form encoding turns spaces into '+'.
        return prometheusBaseUrl + URLEncoder.encode(statisticsProvider.name()
            + "{env=\"" + serverInfoProvider.getEnvironment().get() + "\""
            + ",host=\"" + serverInfoProvider.getHost() + "\""
            + ",component=\"" + serverInfoProvider.getLogicalName() + "\"}", StandardCharsets.UTF_8);
    }
}
