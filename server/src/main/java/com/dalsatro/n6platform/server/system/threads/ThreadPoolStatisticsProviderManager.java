package com.dalsatro.n6platform.server.system.threads;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.Column;
import com.dalsatro.n6platform.server.core.content.stats.Plot;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRegistry;
import com.dalsatro.n6platform.server.system.threads.internal.pool.N6ThreadPoolExecutor;
import com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus.PrometheusMetricsFormatter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

/**
 * Manages the creations and lifecycle of ThreadPoolStatisticsProvider.
 */
@Singleton
public class ThreadPoolStatisticsProviderManager implements StatisticsProvider {

	private final ExecutorServiceProvider executorServiceProvider;
	private final BooleanConfig exportToPrometheus;
	private final String prometheusBaseUrl;
	private final ServerInfoProvider serverInfoProvider;
	/**
	 * Keyed by executor name. computeIfAbsent in prepareSample keeps an existing entry for a name.
	 */
	private final Map<String, ThreadPoolStatisticProvider> providers = new ConcurrentHashMap<>();
	private final StatisticsRegistry statisticsRegistry;
	private final IntegerConfig maxToSample;

	/**
	 * Create a manager of thread pool statistics
	 * 
	 * @param statisticsRegistry       registry of all of the server statistics.
	 * @param executorServiceProvider  registry of all of the thread-pools.
	 * @param serverInfoProvider       a registry of server information.
	 * @param prometheusUrl            URL of prometheus service.
	 * @param enabled                  enable the statistics manager.
	 * @param maxThreadPoolsToSample   maximum number of thread pools samples to
	 *                                 create statistic classes for.
	 */
	@Inject
	public ThreadPoolStatisticsProviderManager(final StatisticsRegistry statisticsRegistry,
			final ExecutorServiceProvider executorServiceProvider, final ServerInfoProvider serverInfoProvider,
			@ModuleProperty("Server.prometheus.metrics.url") final StringConfig prometheusUrl,
			@ModuleProperty("Server.webconsole.threadPoolStatisticsProvider.exportToPrometheus") final BooleanConfig enabled,
			@ModuleProperty("Server.webconsole.threadPoolStatisticsProvider.maxThreadPoolsToSample") final IntegerConfig maxThreadPoolsToSample) {
		this.executorServiceProvider = executorServiceProvider;
		this.exportToPrometheus = enabled;
		this.serverInfoProvider = serverInfoProvider;
		this.maxToSample = maxThreadPoolsToSample;
		// Read once here, so later changes to the URL setting take no effect.
		this.prometheusBaseUrl = prometheusUrl.get();
		this.statisticsRegistry = statisticsRegistry;

		// we register the statistic providers only if the export is enabled.
		// prepareSample picks the same maxToSample pools that every later sample picks.
		prepareSample();

		statisticsRegistry.registerStatistics(this);
	}

	@Override
	public String getName() {
		return "server.ThreadPoolChart";
	}

	@Override
	public List<Chart> getCharts() {
		// Merges the plots of every per-pool chart into this single chart.
		final List<Plot> plots = providers.values().stream().map(ThreadPoolStatisticProvider::getCharts)
				.flatMap(Collection::stream).map(Chart::getPlots).flatMap(Collection::stream).collect(Collectors.toList());

		// The URL is rebuilt on every call from the current environment, host and logical name.
		final var chart = new Chart("server.ThreadPoolChart", plots, "system", null, false);
		// we only provide one prometheus query based on the name of this provider
		final var prometheusUrl = prometheusBaseUrl + URLEncoder.encode(
				name() + "{env=\"" + serverInfoProvider.getEnvironment().get() + "\",host=\""
						+ serverInfoProvider.getHost() + "\",component=\"" + serverInfoProvider.getLogicalName() + "\"}",
				StandardCharsets.UTF_8);
		chart.setPrometheusUrl(prometheusUrl);

		return Collections.singletonList(chart);
	}

	@Override
	public List<Column<?>> getColumns() {
		// No columns of its own; the data lives in the per-pool providers.
		return Collections.emptyList();
	}

	@Override
	public void prepareSample() {
		if (exportToPrometheus.get()) {
			// getExecutors returns an Iterable, so it is copied into a list before streaming.
			List<ExecutorService> executors = new ArrayList<>();
			executorServiceProvider.getExecutors().forEach(executors::add);
			// we only provide samples for instance of N6ThreadPoolExecutor
			executors = executors.stream().filter(executor -> executor instanceof N6ThreadPoolExecutor)
					.map(es -> (N6ThreadPoolExecutor) es)
					.sorted(Comparator.comparingInt(ThreadPoolExecutor::getMaximumPoolSize)).limit(maxToSample.get())
					.collect(Collectors.toList());
			for (final ExecutorService executor : executors) {
				final var n6Executor = (N6ThreadPoolExecutor) executor;
				// Providers are only added here, never removed.
				providers.computeIfAbsent(n6Executor.getName(),
						(poolName) -> new ThreadPoolStatisticProvider(n6Executor, statisticsRegistry));
			}
		}
	}

	@Override
	public boolean exportToPrometheus() {
		// The manager exports nothing itself; each ThreadPoolStatisticProvider exports its own
		// columns.
		return false;
	}

	@Override
	public boolean exportAllColumnsToPrometheus() {
		return false;
	}

	@Override
	public String description() {
		return "Provides threadPool statistics.";
	}

	private String name() {
		return "n6_" + PrometheusMetricsFormatter.standardize(metricsName());
	}

}
