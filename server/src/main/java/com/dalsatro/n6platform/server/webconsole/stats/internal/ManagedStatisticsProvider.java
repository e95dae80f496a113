/*
 * Wraps a statistics provider so its column values can be sampled over time, stored per time
 * period, read back for a range and exported as Prometheus samples. All column setup happens
 * lazily inside the stats DAO cache. The first get() gives each column an id and an index, creates
 * a state object for the configured period and each of its parents, and builds the Prometheus
 * column list. sample() reads every column, turns delta columns into differences from the previous
 * reading and passes the resulting Sample to the base period's state. retrieve() finds a period by
 * name along the parent chain and asks that period's state for its samples. The column helper
 * methods let the DAO convert, summarize and map values by column index.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.Column;
import com.dalsatro.n6platform.server.core.content.stats.DataPoint;
import com.dalsatro.n6platform.server.core.content.stats.Sample;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRetriever;
import com.dalsatro.n6platform.server.core.content.stats.StatsDao;
import com.dalsatro.n6platform.server.core.content.stats.StatsDaoColumnHelper;
import com.dalsatro.n6platform.server.core.content.stats.StatsDaoProvider;
import com.dalsatro.n6platform.server.core.content.stats.TimePeriod;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentApiException;
import com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus.PrometheusCollector;
import com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus.PrometheusColumn;
import com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus.PrometheusMetricsFormatter;
import com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus.PrometheusSample;
import com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus.PrometheusSampleProvider;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.cache.SingleItemCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Handles collecting samples from a {@link StatisticsProvider} and {@link StatisticsRetriever} retrieving data
 * based on a {@link TimePeriod}
 */
public class ManagedStatisticsProvider implements StatisticsRetriever, StatsDaoColumnHelper, PrometheusCollector {
    private final StatisticsProvider statisticsProvider;
    private final TimePeriod timePeriod;
    private final StatisticsDataTypeProvider statisticsDataTypeProvider;
    private final ServerInfoProvider serverInfoProvider;

    // local state per time period and column
    private final Map<TimePeriod, TimePeriodState> state = new HashMap<>();
    /**
     * Columns in registration order; a column's index equals its position here, which fromString,
     * getStartValue, getIdForIndex and summarize rely on.
     */
    private final List<ManagedStatisticsColumn<?>> columns = new ArrayList<>();
    /**
     * Maps a DAO column id to its column; putIfAbsent keeps the first column registered under an
     * id, so a duplicate id resolves to the earlier column.
     */
    private final ConcurrentMap<Integer, ManagedStatisticsColumn<?>> idToColumnMap = new ConcurrentHashMap<>();

    // prometheus
    private List<PrometheusColumn<?>> pColumns;

    // stats dao
    private final SingleItemCache<StatsDao> statsDaoCache;

    // previous raw values of delta columns
    private Object[] previousForDelta;

    /**
     * Only stores dependencies and defines the cache supplier; sample, retrieve and isCrossNode
     * call statsDaoCache.get() so that columns and period states exist before they are used.
     */
    public ManagedStatisticsProvider(StatisticsProvider statisticsProvider,
                                     TimePeriod timePeriod,
                                     StatisticsDataTypeProvider statisticsDataTypeProvider,
                                     StatsDaoProvider statsDaoProvider,
                                     ServerInfoProvider serverInfoProvider) {

        this.statisticsProvider = statisticsProvider;
        this.timePeriod = timePeriod;
        this.statisticsDataTypeProvider = statisticsDataTypeProvider;
        this.serverInfoProvider = serverInfoProvider;

        // create DAO item cache
        statsDaoCache = new SingleItemCache<>(() -> {
            // init stats DAO
            StatsDao statsDao = statsDaoProvider.createStatsDao(statisticsProvider);
            statsDao.initColumnHelper(this);

            // register columns
            int index = 0;
            // The index counts from 0 in the provider's column order, so each column's index
            // matches its position in the columns list.
            for (Column<?> column : statisticsProvider.getColumns()) {
                addColumn(column, index++, statsDao);
            }

            // States are created after every column is added, because each TimePeriodState
            // receives the columns list.
            initTimerPeriodState(timePeriod, statsDao);

            // init prometheus columns
            pColumns = columns.stream().map(col -> col.getColumn()).collect(Collectors.toList());

            return statsDao;
        });
    }

    /**
     * Asks the DAO for the column's id, writes the index onto the column itself, and wraps it with
     * the data type chosen from its data type and statistics type.
     */
    private <T> void addColumn(Column<T> column, int index, StatsDao statsDao) {
        int id = statsDao.getIdForColumn(column);
        column.setIndex(index);

        ManagedStatisticsColumn<?> managedStatisticsColumn = new ManagedStatisticsColumn<>(column,
                statisticsDataTypeProvider.getStatisticsDataType(column.getDataType(), column.getStatisticsType()),
                id);

        columns.add(managedStatisticsColumn);
        idToColumnMap.putIfAbsent(id, managedStatisticsColumn);
    }

    /**
     * Recurses up the parent chain, adding one state per period to the shared map; e.g. a period
     * with parent B, whose parent is C, yields three entries. Any existing entry for a period is
     * replaced.
     */
    public void initTimerPeriodState(TimePeriod timePeriod, StatsDao statsDao) {
        // init state
        state.put(timePeriod, new TimePeriodState(timePeriod, columns, state, System.currentTimeMillis(), statsDao));
        if (timePeriod.getParentPeriod() != null) {
            initTimerPeriodState(timePeriod.getParentPeriod(), statsDao);
        }
    }

    public StatisticsProvider getStatisticsProvider() {
        return statisticsProvider;
    }

    /**
     * Passes current samples to the time window state
     */
    public synchronized void sample(Date time) throws IOException {
        // Builds the DAO cache on first use, so the loop below has columns to read and the base
        // period has a state.
        statsDaoCache.get();
        // Lets the provider prepare before any column value is read.
        statisticsProvider.prepareSample();

        int i = 0;
        Object[] data = new Object[columns.size()];
        Object[] forDelta = new Object[columns.size()];
        boolean isEmpty = true;
        for (ManagedStatisticsColumn statisticsColumn : columns) {
            //noinspection unchecked
            Object dataSample = statisticsColumn.getData();

            // On the first call previousForDelta is null, so delta columns store their raw value.
            // Later calls store the difference, e.g. readings of 100 then 130 give 30. forDelta
            // always keeps the raw reading for the next call.
            if (previousForDelta != null && statisticsColumn.isSampleDelta()) {
                data[i] = statisticsColumn.subtract(dataSample, previousForDelta[i]);
                forDelta[i] = dataSample;
            } else {
                data[i] = dataSample;
                forDelta[i] = dataSample;
            }
            // isEmpty stays true only when every column's value counts as empty, e.g. all zeros.
            isEmpty = isEmpty && statisticsColumn.isEmpty(data[i]);
            i++;
        }

        // A sample whose columns are all empty carries null data rather than an array.
        Sample sample = new Sample(time.getTime(), isEmpty ? null : data);

        // save previous...
        previousForDelta = forDelta;

        // mark sample
        state.get(timePeriod).update(sample);
    }

    /**
     * Searches from the base period up through its parents; an unknown name gives null.
     */
    TimePeriod getTimePeriod(String name) {
        return getTimePeriod(name, timePeriod);
    }

    private TimePeriod getTimePeriod(String name, TimePeriod timePeriod) {
        if (timePeriod == null) {
            return null;
        } else if (timePeriod.getName().equals(name)) {
            return timePeriod;
        } else {
            return getTimePeriod(name, timePeriod.getParentPeriod());
        }
    }

    /**
     * Returns null for a period that has no state yet.
     */
    public TimePeriodState getTimePeriodState(TimePeriod timePeriod) {
        return state.get(timePeriod);
    }

    @Override
    public String getName() {
        return statisticsProvider.getName();
    }

    /**
     * Gets the charts of the statistics provider
     */
    @Override
    public List<Chart> getCharts() {
        return statisticsProvider.getCharts();
    }

    /**
     * Gets a chart of the statistics provider by name
     */
    @Override
    public Chart getChart(String chartName) {
        return statisticsProvider.getChart(chartName);
    }

    /**
     * Retrieves data points within the given range
     *
     * @param periodName timer period
     * @param startTime  start date epoch
     * @param endTime    end date epoch
     * @param crossNode  passed on to the time period state
     * @return data points
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public List<DataPoint> retrieve(String periodName, long startTime, long endTime, boolean crossNode) {
        // Builds the cache first, so every period in the chain has a state before the lookup.
        statsDaoCache.get();
        TimePeriod period = getTimePeriod(periodName);
        if (period != null) {
            TimePeriodState timePeriodState = getTimePeriodState(period);
            // A known period with no state gives an empty list instead of failing.
            return timePeriodState == null ? Collections.emptyList() : (List) timePeriodState.retrieveSamples(startTime, endTime, crossNode);
        } else {
            // A name not found in the period chain is reported as a ContentApiException.
            throw new ContentApiException("Time period not found", "Time period", periodName);
        }
    }

    /**
     * @return whether this is a cross node stats provider
     */
    @Override
    public boolean isCrossNode() {
        // Builds the DAO cache if it does not exist yet.
        return statsDaoCache.get().isCrossNode();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Gets typed value from string
     */
    @Override
    public <T> T fromString(int column, String data) {
        //noinspection unchecked
        return (T) columns.get(column).fromString(data);
    }

    @Override
    public <T> T getStartValue(int column) {
        //noinspection unchecked
        return (T) columns.get(column).getStartValue();
    }

    @Override
    public int getColIndexForId(int columnId) {
        ManagedStatisticsColumn<?> column = idToColumnMap.get(columnId);
        // An unregistered id gives -1.
        return column != null ?  column.getIndex() : -1;
    }

    @Override
    public int getIdForIndex(int column) {
        return columns.get(column).getColumnId();
    }

    /**
     * Converts a value to its string representation
     */
    @Override
    public <T> String toStringValue(int column, T data) {
        //noinspection unchecked
        return data == null ? "" : ((ManagedStatisticsColumn) columns.get(column)).toStringValue(data);
    }

    /**
     * Combines a list of samples into a single sample: the time is averaged and each column's values are summarized
     */
    @Override
    public Sample summarize(List<Sample> samples) {
        // Sums the sample times so they can be averaged; e.g. times 1000 and 3000 give 2000. An
        // empty list makes the final division throw ArithmeticException.
        long time = 0;
        for (Sample sample : samples) {
            time += sample.getTime();
        }

        Object[] data = new Object[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            //noinspection rawtypes
            ManagedStatisticsColumn statisticsColumn = columns.get(i);
            // Each column's result starts as null, and the column folds in every sample's value at
            // index i, in list order.
            Object result = null;
            for (Sample sample : samples) {
                //noinspection unchecked
                result = statisticsColumn.summarize(result, sample.getData()[i]);
            }
            data[i] = result;
        }

        return new Sample(time / samples.size(), data);
    }

    @Override
    public String name() {
        // The metric name is the provider's metrics name, passed through the formatter's
        // standardize and prefixed with "n6_".
        return "n6_" + PrometheusMetricsFormatter.standardize(statisticsProvider.metricsName());
    }

    /**
     * Time of the last sample handed to Prometheus; it starts at 0.
     */
    private final AtomicLong lastCollected = new AtomicLong();

    @Override
    public Stream<PrometheusSample> collect() {
        // Locks on the state map, not on this object, which is the lock sample() holds.
        synchronized (state) {
            // pColumns is set only when the DAO cache is built, and collect() does not build it.
            if (Guards.empty(pColumns)) {
                return Stream.empty();
            }

            TimePeriodState tps = state.get(timePeriod);
            Sample sample;
            // Each stored sample is exported once. If the last sample's time equals lastCollected,
            // a sample stamped with the current time and null data is sent instead. For example,
            // after a sample at 5000 is collected, later calls send null data until a newer sample
            // arrives.
            if (tps != null && (sample = tps.getLastSample()) != null && !isSampleCollected(sample)) {
                lastCollected.set(sample.getTime());
            } else {
                sample = new Sample(System.currentTimeMillis(), null);
            }

            return new PrometheusSampleProvider(serverInfoProvider,
                    name(), pColumns,
                    statisticsProvider.exportAllColumnsToPrometheus(),
                    statisticsProvider.skipZeroValueToExport(), statisticsProvider.labels(), sample).asStream();
        }
    }

    /**
     * Checks whether the last sample that has data was collected by Prometheus.
     */
    private boolean isSampleCollected(Sample sample) {
        // Compares the stored export time with the sample's time.
        return Objects.equals(lastCollected.get(), sample.getTime());
    }

    @Override
    public void preCollect() {
        statisticsProvider.preCollect();
    }

    @Override
    public String description() {
        return statisticsProvider.description();
    }
}
