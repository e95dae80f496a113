/*
 * Keeps track of statistics providers and the charts they expose, and wires each chart into the
 * web console's page registry and, when enabled, the Prometheus collector registry. Registering
 * wraps a provider in a ManagedStatisticsProvider, adds it to the provider list and maps each
 * chart name to its retriever; custom retrievers go only into the chart map and the page registry.
 * Once start() runs, a job fires every five seconds but samples every listed provider only after
 * its sample period has passed, then logs the scrape timing and the slowest providers. Failures in
 * registering, unregistering and sampling go to the incident tracker instead of being thrown.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.CronScheduleConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRegistry;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRetriever;
import com.dalsatro.n6platform.server.core.content.stats.StatsDaoProvider;
import com.dalsatro.n6platform.server.core.content.stats.TimePeriod;
import com.dalsatro.n6platform.server.core.exceptions.DetailsString;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.server.core.incidents.internal.WebConsoleProvider;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobResults;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.webconsole.elements.internal.DisplayType;
import com.dalsatro.n6platform.server.webconsole.elements.internal.PageElement;
import com.dalsatro.n6platform.server.webconsole.elements.internal.WebPageRegistry;
import com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus.PrometheusCollectorRegistry;
import com.dalsatro.n6platform.util.datastructures.Pair;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@Singleton
public class StatisticsRegistryImpl implements StatisticsRegistry, LifeCycleComponent {

    /**
     * Chart name to the retriever that serves it; registering a chart name again replaces the
     * earlier retriever, and unregistering removes the entry by name alone.
     */
    private final ConcurrentMap<String, StatisticsRetriever> chartToRetriever = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the sampling job iterates a snapshot while registrations and removals
     * happen on other threads.
     */
    private final CopyOnWriteArrayList<ManagedStatisticsProvider> providers = new CopyOnWriteArrayList<>();
    private final JobScheduler scheduler;
    private final IncidentTracker incidentTracker;
    private final WebConsoleProvider webConsoleProvider;
    private final WebPageRegistry webPageRegistry;
    private final FunctionalArea functionalArea;
    private final FileBasedStatsDaoProvider fileBasedStatsDaoProvider;
    private final PrometheusCollectorRegistry prometheusCollectorRegistry;
    /**
     * A single instance shared by every ManagedStatisticsProvider this registry creates.
     */
    private final StatisticsDataTypeProvider statisticsDataTypeProvider = new StatisticsDataTypeProvider();
    private final ServerInfoProvider serverInfoProvider;
    private final ContentLog<StatsScrapeLog> contentLog;

    @Inject
    public StatisticsRegistryImpl(
            JobScheduler scheduler,
            LifeCycleManager lifeCycleManager,
            IncidentTracker incidentTracker,
            WebConsoleProvider webConsoleProvider,
            WebPageRegistry webPageRegistry,
            FileBasedStatsDaoProvider fileBasedStatsDaoProvider,
            PrometheusCollectorRegistry prometheusCollectorRegistry, ServerInfoProvider serverInfoProvider, ContentLogFactory contentLogFactory) {
        this.scheduler = scheduler;
        this.incidentTracker = incidentTracker;
        this.webConsoleProvider = webConsoleProvider;
        this.webPageRegistry = webPageRegistry;
        // Resolved once and used for every incident reported by this class; SampleJob looks up its
        // own area on each call.
        functionalArea = webConsoleProvider.getWebconsole();
        this.fileBasedStatsDaoProvider = fileBasedStatsDaoProvider;
        this.prometheusCollectorRegistry = prometheusCollectorRegistry;
        this.serverInfoProvider = serverInfoProvider;
        contentLog = contentLogFactory.create(StatsScrapeLog.class, true);
        // Sampling only begins once the lifecycle manager calls start().
        lifeCycleManager.register(this);
    }

    @Override
    public void registerStatistics(StatisticsProvider provider) {
        // Uses the file-based DAO provider as the default storage.
        registerStatistics(provider, fileBasedStatsDaoProvider);
    }

    @Override
    public boolean unregisterStatistics(StatisticsProvider statisticsProvider) {
        return unregisterStatistics(statisticsProvider, fileBasedStatsDaoProvider);
    }

    @Override
    public boolean unregisterStatistics(StatisticsProvider provider, StatsDaoProvider statsDaoProvider) {
        boolean allRemoved = false;
        String providerName = provider.getName();
        try {
            // A fresh wrapper, built only to list the provider's charts and to name it to
            // Prometheus; the registered wrapper is matched by name, not by identity.
            ManagedStatisticsProvider statisticsProvider = new ManagedStatisticsProvider(provider, TimePeriod.createDefaultTimePeriod(),
                    statisticsDataTypeProvider, statsDaoProvider, serverInfoProvider);

            // With a null name nothing is removed from the list or the chart map, and the result
            // stays false.
            if (providerName != null) {
                // removeIf drops every listed wrapper with this name, so duplicates registered
                // under one name all go.
                allRemoved = providers.removeIf(statsProvider -> statsProvider!= null && providerName.equals(statsProvider.getName()));
                // Because && short-circuits, once a step yields false the later removals are not
                // attempted; the result is true only if every step succeeded.
                allRemoved = allRemoved && unregisterProvider(provider.getClass(), statisticsProvider);
            }
            if(provider.exportToPrometheus() && prometheusCollectorRegistry.isEnabled()){
                allRemoved = allRemoved && prometheusCollectorRegistry.unregister(statisticsProvider);
            }
        } catch (Exception e) {
            // The value returned is whatever the result was when the exception was thrown.
            incidentTracker.track(
                    StatisticsRegistryImpl.class,
                    "Could not remove statistics",
                    new DetailsString(provider.getName(), "name"),
                    functionalArea,
                    e);
        }
        return allRemoved;
    }

    /**
     * Removes each chart's map entry, page element and, for charts shown in the menu, its page.
     * Within a chart, later steps are skipped once one fails, but the loop still visits every
     * chart. Returns true only if every chart was fully removed, and true when there are no
     * charts.
     */
    private boolean unregisterProvider(Class<? extends StatisticsProvider> aClass, ManagedStatisticsProvider statisticsProvider) {
        boolean allRemoved = true;
        for (Chart chart : statisticsProvider.getCharts()) {
            boolean removed = chartToRetriever.remove(chart.getName()) != null;
            removed = removed && webPageRegistry.unregisterElement(new PageElement(chart.getName(), DisplayType.Chart));

            if (!chart.hideFromMenu()) {
                removed = removed && webPageRegistry.unregisterPage(
                        aClass,
                        chart.getName(),
                        chart.getCategory(),
                        chart.getMenuTitle(),
                        chart.getMenuPath());
            }
            allRemoved = allRemoved && removed;
        }
        return allRemoved;
    }

    @Override
    public void registerStatistics(StatisticsProvider provider, StatsDaoProvider statsDaoProvider) {
        try {
            ManagedStatisticsProvider statisticsProvider = new ManagedStatisticsProvider(provider,
                    TimePeriod.createDefaultTimePeriod(), statisticsDataTypeProvider, statsDaoProvider, serverInfoProvider);
            // The wrapper joins the sampled list before its charts are wired, so an exception in a
            // later step leaves it in the list.
            providers.add(statisticsProvider);
            registerProvider(provider.getClass(), statisticsProvider);
            if(provider.exportToPrometheus() && prometheusCollectorRegistry.isEnabled()) {
                prometheusCollectorRegistry.register(statisticsProvider);
                for (Chart chart : statisticsProvider.getCharts()) {
                    // Every chart of the provider receives the same URL.
                    chart.setPrometheusUrl(prometheusCollectorRegistry.getPrometheusUrl(statisticsProvider));
                }
            }
        } catch (Exception e) {
            // A null provider is reported with an empty name.
            incidentTracker.track(
                    StatisticsRegistryImpl.class,
                    "Could not initialize statistics",
                    new DetailsString(provider == null ? "" : provider.getName(), "name"),
                    functionalArea,
                    e);
        }
    }

    @Override
    public void registerCustomRetriever(StatisticsRetriever statisticsRetriever) {
        // The retriever is not added to the provider list, so the sampling job never samples it
        // and it gets no Prometheus export.
        registerProvider(statisticsRetriever.getClass(), statisticsRetriever);
    }

    @Override
    public void suppressPrometheusExport(boolean suppress) {
        prometheusCollectorRegistry.suppressPrometheusExport(suppress);
    }

    /**
     * For each chart: map entry, page element and, unless hidden from the menu, a page that shows
     * the chart followed by its supplement elements.
     */
    private void registerProvider(Class<?> clazz, StatisticsRetriever statisticsRetriever) {
        for (Chart chart : statisticsRetriever.getCharts()) {
            chartToRetriever.put(chart.getName(), statisticsRetriever);
            webPageRegistry.registerElement(new PageElement(chart.getName(), DisplayType.Chart));
            if (!chart.hideFromMenu()) {
                List<String> elements = new ArrayList<>();
                elements.add(chart.getName());
                if (chart.getSupplementElements() != null) {
                    elements.addAll(Arrays.asList(chart.getSupplementElements()));
                }
                webPageRegistry.registerPage(
                        clazz,
                        chart.getName(),
                        chart.getCategory(),
                        chart.getMenuTitle(),
                        elements,
                        chart.getMenuPath(),
                        false);
            }
        }
    }

    @Override
    public void start() {
        // Quartz-style cron with a seconds field: fires at seconds 0, 5, 10 and so on; SampleJob
        // itself decides whether a tick does any work.
        scheduler.scheduleWithCronSchedule(
                new SampleJob(),
                new CronScheduleConfig("0/5 * * * * ?"),
                null,
                new BooleanConfig(true));
    }

    @Override
    public void shutdown() {
    }

    public StatisticsRetriever getStatisticsProvider(String chartName) {
        return chartToRetriever.get(chartName);
    }

    /**
     * A live view of the concurrent map's keys, so it reflects later registrations and removals.
     */
    public Collection<String> getStatisticsNames() {
        return chartToRetriever.keySet();
    }

    public boolean chartExists(String chartName) {
        return chartToRetriever.containsKey(chartName);
    }

    /**
     * A live view of the map's values; a retriever serving several charts appears once per chart.
     */
    public Collection<StatisticsRetriever> getChartToRetriever() {
        return chartToRetriever.values();
    }

    /**
     * Holds the time of the last real scrape; each tick checks it against the sample period in
     * seconds.
     */
    public class SampleJob implements Job {
        private int samplePeriod = 60;
        /**
         * Starts at construction, so the first scrape happens on the first tick more than
         * samplePeriod seconds later: with 60, a job made at t=0 first samples at the first tick
         * after t=60.
         */
        private Instant lastScraped = Instant.now();

        @Override
        public String getName() {
            return "Statistics sampler";
        }

        @Override
        public JobResult run() {
            Instant now = Instant.now();
            // Strictly before: a tick landing exactly on the period boundary is skipped and the
            // next one scrapes.
            if (lastScraped.plusSeconds(samplePeriod).isBefore(now)) {
                // Measured from the previous actual scrape, so it is usually a little over the
                // sample period.
                Duration scrapeInterval = Duration.between(lastScraped, now);
                lastScraped = now;
                // One timestamp shared by all providers in this round.
                Date currentTime = new Date();
                long startTime = System.currentTimeMillis();
                TopProvider topProvider = new TopProvider();
                for (ManagedStatisticsProvider statisticsProvider : providers) {
                    long providerStartTime = System.currentTimeMillis();
                    // handOver and takeBack bracket each provider's sample; the finally keeps
                    // takeBack paired even when sampling throws.
                    Responsible.handOver(statisticsProvider.getStatisticsProvider().getClass());
                    try {
                        statisticsProvider.sample(currentTime);
                    } catch (Exception e) {
                        incidentTracker.track(
                                StatisticsRegistryImpl.class,
                                "Could not sample statistics",
                                new DetailsString(statisticsProvider.getStatisticsProvider().getName(), "statistics"),
                                functionalArea,
                                e);
                    } finally {
                        Responsible.takeBack();
                    }
                    // Failed samples are timed and ranked too.
                    long duration = System.currentTimeMillis() - providerStartTime;
                    topProvider.add(statisticsProvider.getName(), duration);
                }
                long duration = System.currentTimeMillis() - startTime;
                // Total time covers every provider, including failed ones.
                contentLog.log(new StatsScrapeLog(scrapeInterval.toMillis(), duration, topProvider.asMap()));
            }
            return JobResults.success();
        }

        /**
         * Seconds, as used with plusSeconds.
         */
        public void setSamplePeriod(int samplePeriod) {
            this.samplePeriod = samplePeriod;
        }

        @Override
        public FunctionalArea getFunctionalArea() {
            return webConsoleProvider.getWebconsole();
        }
    }

    /**
     * Keeps the ten slowest provider timings seen in one scrape round.
     */
    private static class TopProvider {
        private final static int TOP_VALUE = 10;

        /**
         * A min-heap on duration, so poll() always removes the fastest entry kept so far.
         */
        private final PriorityQueue<Pair<String, Long>> topN = new PriorityQueue<>(Comparator.comparingLong(Pair::right));

        void add(String name, long duration) {
            // the cheapest entry is evicted once the queue exceeds its capacity
            topN.add(Pair.pair(name, duration));
            if (topN.size() > TOP_VALUE) {
                // Example: after adding durations 1 through 11, the entry with 1 ms is evicted,
                // leaving 2 through 11.
                topN.poll();
            }
        }

        Map<String, Long> asMap() {
            // Entries sharing a name collapse into one keeping the larger duration, so the map can
            // hold fewer than ten entries.
            return topN.stream()
                    .collect(Collectors.toMap(Pair::left, Pair::right, Math::max));

        }
    }
}
