/*
 * Samples one N6ThreadPoolExecutor's pool size, maximum pool size and active thread count into
 * three MAX-type columns and draws them as one chart with three series. Creating an instance
 * registers it with the given StatisticsRegistry. prepareSample copies the executor's current
 * values into the columns. All columns are exported to Prometheus, zero values included, and carry
 * a threadPoolName label read from the executor.
 */
package com.dalsatro.n6platform.server.system.threads;

import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.Colors;
import com.dalsatro.n6platform.server.core.content.stats.Column;
import com.dalsatro.n6platform.server.core.content.stats.Plot;
import com.dalsatro.n6platform.server.core.content.stats.Series;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRegistry;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsType;
import com.dalsatro.n6platform.server.system.threads.internal.pool.N6ThreadPoolExecutor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Represent statistics for a thread pool
 */
public class ThreadPoolStatisticProvider implements StatisticsProvider {

	private static final String POOL_SIZE = "poolSize";
	private static final String MAX_POOL_SIZE = "maxPoolSize";
	private static final String ACTIVE_COUNT = "activeCount";

	/**
	 * These columns are passed to the Series objects in getCharts, so chart lines and exported
	 * data read the same values.
	 */
	private final Column<Long> poolSize = new Column<Long>(POOL_SIZE, StatisticsType.MAX, Long.class, false, 0L)
			.exportToPrometheus(true);
	private final Column<Long> maxPoolSize = new Column<Long>(MAX_POOL_SIZE, StatisticsType.MAX, Long.class, false, 0L)
			.exportToPrometheus(true);
	private final Column<Long> activeCount = new Column<Long>(ACTIVE_COUNT, StatisticsType.MAX, Long.class, false, 0L)
			.exportToPrometheus(true);
	private final N6ThreadPoolExecutor n6Executor;
	private final List<Column<?>> columns;

	/**
	 * Create a statistics provider for a specific executor.
	 * 
	 * @param n6Executor the N6 executor providing data
	 * @param statisticsRegistry the registry this provider registers itself with
	 */
	public ThreadPoolStatisticProvider(final N6ThreadPoolExecutor n6Executor, final StatisticsRegistry statisticsRegistry) {
		this.n6Executor = n6Executor;
		// Registration comes after both fields are assigned, so a registry that calls back at once
		// finds n6Executor and columns already set.
		this.columns = Arrays.asList(poolSize, maxPoolSize, activeCount);
		// register
		statisticsRegistry.registerStatistics(this);
	}

	@Override
	public List<Chart> getCharts() {
		// The executor name is appended to the chart id and used as the plot title, so each pool
		// gets its own chart while getName stays shared.
		Chart chart = new Chart("server.ThreadPoolChart." + n6Executor.getName(), Collections.singletonList(new Plot(n6Executor.getName(),
				null, false, false, Arrays.asList(new Series(POOL_SIZE, Colors.GREEN, poolSize, 0, null, false),
						new Series(MAX_POOL_SIZE, Colors.RED, maxPoolSize, 0, null, false),
						new Series(ACTIVE_COUNT, Colors.ORANGE, activeCount, 0, null, false)))),
				"system", null, true);
		return Collections.singletonList(chart);
	}

	@Override
	public String getName() {
		return "server.ThreadPoolChart";
	}

	@Override
	public List<Column<?>> getColumns() {
		return columns;
	}

	@Override
	public void prepareSample() {
		// The three getters are read one after another, not atomically, so values may reflect
		// slightly different moments.
		poolSize.setData(Long.valueOf(n6Executor.getPoolSize()));
		activeCount.setData(Long.valueOf(n6Executor.getActiveCount()));
		maxPoolSize.setData(Long.valueOf(n6Executor.getMaximumPoolSize()));
	}

	@Override
	public boolean skipZeroValueToExport() {
		// Returning false keeps zero readings, such as an idle pool's activeCount of 0, in the
		// export.
		return false;
	}

	@Override
	public boolean exportToPrometheus() {
		return true;
	}

	@Override
	public boolean exportAllColumnsToPrometheus() {
		return true;
	}

	@Override
	public Map<String, Supplier<Object>> labels() {
		// The cast lets Map.of infer Map<String, Supplier<Object>>; the name is read only when the
		// supplier is called.
		return Map.of("threadPoolName", (Supplier<Object>) n6Executor::getName);
	}
}
