/*
 * Defines one statistics column: a name, how its values combine (StatisticsType), the value class,
 * a sampleDelta flag, and the names it exports under. It also holds state that is set after
 * construction: the current value, its position index, and Prometheus flags. The Prometheus flags
 * are set through fluent methods that return the column, so calls can be chained.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus.PrometheusColumn;

import java.util.List;

public class Column<T> implements PrometheusColumn<T> {
    private final String name;
    private final StatisticsType statisticsType;
    private final Class<T> dataType;
    private final boolean sampleDelta;
    private final List<String> columnNames;
    private boolean exportToPrometheus;
    /**
     * Defaults to true, while exportToPrometheus defaults to false. A column therefore has to opt
     * in to export, but zero values are skipped unless this is turned off.
     */
    private boolean skipZeroValue = true;

    /**
     * Position assigned through setIndex. Series writes it into its map as index and divideBy, so
     * it has to be set before charts are serialized.
     */
    private int index;

    private T data;

    public Column(String name, StatisticsType statisticsType, Class<T> dataType, boolean sampleDelta) {
        this(name, statisticsType, dataType, sampleDelta, null);
    }

    public Column(String name, StatisticsType statisticsType, Class<T> dataType, boolean sampleDelta, T initialValue) {
        // Without explicit names, the column exports under an immutable one-element list of its
        // own name.
        this(name, statisticsType, dataType, sampleDelta, initialValue, List.of(name));
    }

    public Column(String name, StatisticsType statisticsType, Class<T> dataType, boolean sampleDelta, T initialValue, List<String> columnNames) {
        this.name = name;
        this.statisticsType = statisticsType;
        this.dataType = dataType;
        this.sampleDelta = sampleDelta;
        this.data = initialValue;
        this.columnNames = columnNames;
    }

    public void setData(T t) {
        this.data = t;
    }

    public T getData() {
        return data;
    }

    public StatisticsType getStatisticsType() {
        return statisticsType;
    }

    @Override
    public Class<T> getDataType() {
        return dataType;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isSampleDelta() {
        return sampleDelta;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public List<String> getColumnNames() {
        return columnNames;
    }

    public Column<T> exportToPrometheus(boolean exportToPrometheus) {
        this.exportToPrometheus = exportToPrometheus;
        return this;
    }

    @Override
    public boolean exportToPrometheus() {
        return exportToPrometheus;
    }

    @Override
    public boolean skipZeroValue() {
        return skipZeroValue;
    }

    public Column<T> skipZeroValue(boolean skipZeroValue) {
        this.skipZeroValue = skipZeroValue;
        return this;
    }
}
