/*
 * Gathers named counters from the registered providers and pushes them to the cloud agent as
 * container metadata. The first call to register schedules a single recurring job. Each run merges
 * every provider's map, prefixes and upper-cases the names, turns the values into strings and
 * reports them. The report also carries the deployment id, container id, name and environment
 * fixed at construction. Providers can register at any time, even while a run is iterating,
 * because they are held in a concurrent set.
 */
package com.dalsatro.n6platform.cloud.metrics;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.CloudModuleFunctionalArea;
import com.dalsatro.n6platform.cloud.agent.CloudAgentClient;
import com.dalsatro.n6platform.cloud.agent.container.ContainerMetaData;
import com.dalsatro.n6platform.cloud.meta.MetaData;
import com.dalsatro.n6platform.cloud.meta.MetaDataProvider;
import com.dalsatro.n6platform.cloud.monitoring.ContainerIdProvider;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.system.jobs.OkResult;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class MetricsManagerImpl implements MetricsManager {

    /**
     * Applied before the upper-cased name, so a metric "heapUsed" is reported under the key
     * "METRICS_HEAPUSED".
     */
    static final String METRICS_META_DATA_PREFIX = "METRICS_";

    private final String deploymentId;
    private final String containerId;
    private final String deploymentName;
    private final String environment;
    private final DurationConfig pollInterval;
    private final CloudAgentClient cloudAgentClient;
    private final JobScheduler jobScheduler;

    /**
     * Concurrent set, so register can add a provider while the job iterates in gatherMetrics;
     * registering an equal provider again has no effect.
     */
    private final Set<MetricsProvider> metricsProviders = Sets.newConcurrentHashSet();
    /**
     * Flips to true once, so only the first registration schedules the poller.
     */
    private final AtomicBoolean schedulerStarted = new AtomicBoolean(false);

    @Inject
    public MetricsManagerImpl(@ModuleProperty("Cloud.metrics.pollingPeriod") DurationConfig pollInterval,
                              CloudAgentClient cloudAgentClient,
                              MetaDataProvider metaDataProvider,
                              ContainerIdProvider containerIdProvider,
                              JobScheduler jobScheduler) {
        this.deploymentId = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_ID);
        this.containerId = containerIdProvider.getContainerId();
        this.deploymentName = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_NAME);
        this.environment = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_ENV);
        this.pollInterval = pollInterval;
        this.cloudAgentClient = cloudAgentClient;
        this.jobScheduler = jobScheduler;
    }

    @Override
    public void register(MetricsProvider metricsProvider) {
        this.metricsProviders.add(metricsProvider);
        // The compare-and-set lets only one caller schedule. The monitor also makes a concurrent
        // second caller wait until the first has finished schedulePoller.
        synchronized (this.schedulerStarted) {
            if (this.schedulerStarted.compareAndSet(false, true)) {
                schedulePoller();
            }
        }
    }

    private void schedulePoller() {
        this.jobScheduler.scheduleAtFixedRate(new Job() {
                                                  @Override
                                                  public String getName() {
                                                      return MetricsManagerImpl.this.getPollerJobName();
                                                  }

                                                  @Override
                                                  public JobResult run() {
                                                      Map<String, Long> metrics = gatherMetrics();
                                                      reportMetrics(metrics);
                                                      return OkResult.INSTANCE;
                                                  }

                                                  @Override
                                                  public FunctionalArea getFunctionalArea() {
                                                      return CloudModuleFunctionalArea.INSTANCE;
                                                  }
                                              }, Duration.ofSeconds(60).toMillis(), // initial delay
                this.pollInterval, new DurationConfig("30 s"), new BooleanConfig(Boolean.TRUE));
    }

    private Map<String, Long> gatherMetrics() {
        Map<String, Long> metrics = new HashMap<>();
        for (MetricsProvider metricsProvider : this.metricsProviders) {
            // If two providers report the same name, the one iterated later overwrites the other,
            // and the set gives no defined order.
            metrics.putAll(metricsProvider.getMetrics());
        }
        return metrics;
    }

    private void reportMetrics(Map<String, Long> metrics) {
        Objects.requireNonNull(metrics);

        Map<String, String> metaData = new HashMap<>();
        // Names that differ only in case collapse onto one key, and toUpperCase uses the default
        // locale. Concatenating with "" turns a null value into the text "null".
        metrics.forEach((k, v) -> metaData.put(METRICS_META_DATA_PREFIX + k.toUpperCase(), "" + v));

        ContainerMetaData containerMetaData = new ContainerMetaData(
                this.deploymentId, this.containerId, this.deploymentName, this.environment, metaData
        );
        this.cloudAgentClient.reportContainerMetaData(containerMetaData);
    }

    private String getPollerJobName() {
        // Every run and every instance uses the same job name, "MetricsManagerImpl".
        return MetricsManagerImpl.class.getSimpleName();
    }
}
