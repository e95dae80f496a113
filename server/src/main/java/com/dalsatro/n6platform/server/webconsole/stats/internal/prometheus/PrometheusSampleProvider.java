/*
 * Turns one stats sample into a lazy sequence of Prometheus samples, one column per tryAdvance
 * step. Each step reads the column at the cursor and the matching slot of the sample's data array,
 * applies the export and zero-skipping flags, and emits zero or more samples. List-typed columns
 * fan out into one sample per sub-column name. Every sample carries the standardized column name
 * plus environment, host and component labels and the caller's extra labels. The cursor is never
 * reset, so one instance can be consumed only once.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.content.stats.Sample;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class PrometheusSampleProvider extends Spliterators.AbstractSpliterator<PrometheusSample> {

    public static final String PROM_ENV = "env";
    public static final String PROM_HOST = "host";
    public static final String PROM_COMPONENT = "component";
    public static final String PROM_METRICS = "metrics";
    private final ServerInfoProvider serverInfoProvider;

    private final String name;
    private final List<PrometheusColumn<?>> columns;
    private final Object[] data;
    private final boolean exportAllColumnsToPrometheus;
    private final boolean skipZeroValueToExport;

    private final Map<String, Supplier<Object>> labels;
    private final long timestamp;

    /**
     * Shared index into both columns and data.
     */
    private int origin = 0;

    public PrometheusSampleProvider(ServerInfoProvider serverInfoProvider,
                                    String name,
                                    List<PrometheusColumn<?>> columns,
                                    boolean exportAllColumnsToPrometheus,
                                    boolean skipZeroValueToExport,
                                    Map<String, Supplier<Object>> labels,
                                    Sample sample) {
        // With a size estimate of 0, the inherited trySplit never splits, so elements come only
        // through tryAdvance.
        super(0, Spliterator.NONNULL | Spliterator.IMMUTABLE);
        this.serverInfoProvider = serverInfoProvider;
        this.name = name;
        this.columns = columns;
        this.labels = labels;

        this.timestamp = sample.getTime();
        this.data = sample.getData();
        this.skipZeroValueToExport = skipZeroValueToExport;
        this.exportAllColumnsToPrometheus = exportAllColumnsToPrometheus;
    }

    @Override
    public boolean tryAdvance(Consumer<? super PrometheusSample> action) {

        if (origin < columns.size()) {
            final PrometheusColumn<?> column = columns.get(origin);
            // With no data, every datum becomes 0: scalar columns then emit 0 unless skipped, and
            // list columns emit nothing because 0 is not a List.
            final Object datum = (data == null) ? 0 : data[origin];

            // A sample with a single column is exported whatever the flags say.
            if (exportAllColumnsToPrometheus || column.exportToPrometheus() || columns.size() == 1) {
                // This also holds for columns typed as Object or Collection, since List is
                // assignable to them.
                if (column.getDataType().isAssignableFrom(List.class)) {
                    if (datum instanceof List) {
                        List<String>  columnNames = column.getColumnNames();
                        List<?> objects = (List<?>) datum;
                        // If the names and values differ in length, this column produces no
                        // samples.
                        if(columnNames.size() == objects.size()){

                            for(int j = 0; j < columnNames.size();j++) {
                                String columnName =  columnNames.get(j);
                                Number idxVal = (Number) objects.get(j);
                                double val = (idxVal == null) ? 0 : idxVal.doubleValue();
                                // A zero (or null) value is dropped only when both the global and
                                // the per-column skip flags are set. For example, names [p50, p99]
                                // with values [0, 12] and skipping on yield only column_p99 = 12.
                                if (val == 0 && skipZeroValueToExport && column.skipZeroValue()) continue;
                                action.accept(createSample(name, column.getName() + "_" + columnName, val, timestamp));
                            }
                        }

                    }
                } else {
                    Number idxVal = (Number) datum;
                    double val = (idxVal == null) ? 0 : (idxVal.doubleValue());
                    if (val == 0 && skipZeroValueToExport && column.skipZeroValue()) {
                    } else {
                    action.accept(createSample(name, column.getName(), val, timestamp));
                    }
                }
            }
            // The cursor advances and true is returned even when nothing was emitted, so one step
            // yields anywhere from zero to many samples.
            origin++;

            return true;
        }

        return false;
    }

    /**
     * Label names and values are built as parallel lists in the same order. The extra labels are
     * read twice from the same keySet, and each supplier is called anew for every sample.
     */
    private PrometheusSample createSample(String name, String metricsType, double val, long timestamp) {

        final List<String> labelsName = new ArrayList<>();
        labelsName.add(PROM_METRICS);
        labelsName.add(PROM_ENV);
        labelsName.add(PROM_HOST);
        labelsName.add(PROM_COMPONENT);

        final Set<String> extraLabels = labels.keySet();
        labelsName.addAll(extraLabels);

        final List<String> labelsValue = new ArrayList<>();
        labelsValue.add(PrometheusMetricsFormatter.standardize(metricsType));
        labelsValue.add(serverInfoProvider.getEnvironment().get());
        labelsValue.add(serverInfoProvider.getHost());
        labelsValue.add(serverInfoProvider.getLogicalName());

        for (String label : extraLabels) {
            labelsValue.add(String.valueOf(labels.get(label).get()));
        }

        return new PrometheusSample(
                PrometheusMetricsFormatter.standardize(name),
                labelsName,
                labelsValue,
                val,
                timestamp
        );
    }

    /**
     * Sequential stream over this spliterator; consuming it advances the shared cursor.
     */
    public Stream<PrometheusSample> asStream() {
        return StreamSupport.stream(this, false);
    }
}
