/*
 * Publishes the request tracker's figures as statistics columns and describes a single chart made
 * of three plots that draw on them. Each prepareSample call takes a snapshot from the tracker,
 * which also resets the tracker's interval counters, and loads every value into its matching
 * column. The chart series refer to those same column objects. Both the provider name and the
 * chart id begin with "RestClient." followed by the given name.
 */
package com.dalsatro.n6platform.restclient.wrapper.internal;

import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.Column;
import com.dalsatro.n6platform.server.core.content.stats.Plot;
import com.dalsatro.n6platform.server.core.content.stats.Series;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ClientStatisticsProvider implements StatisticsProvider {

    /**
     * Declared as MAX, while every other column is SUM, because the value is a peak rather than a
     * running total.
     */
    final Column<Long> maxOperationTime;
    final Column<Long> totalOperationTime;
    final Column<Long> operationCount;
    final Column<Long> successCount;
    final Column<Long> failedCount;
    final Column<Long> payload;

    private final String name;
    private final ClientRequestTracker clientRequestTracker;
    private final List<Column<?>> columns;

    public ClientStatisticsProvider(String name, ClientRequestTracker clientRequestTracker) {
        maxOperationTime = new Column<>("maxOperationTime", StatisticsType.MAX, Long.class, false, 0L);
        totalOperationTime = new Column<>("operationTime", StatisticsType.SUM, Long.class, false, 0L);
        operationCount = new Column<>("operationCount", StatisticsType.SUM, Long.class, false, 0L);
        successCount = new Column<>("success", StatisticsType.SUM, Long.class, false, 0L);
        failedCount = new Column<>("failed", StatisticsType.SUM, Long.class, false, 0L);
        payload = new Column<>("payload", StatisticsType.SUM, Long.class, false, 0L);

        this.name = name;
        this.clientRequestTracker = clientRequestTracker;
        // Built once, so getColumns always returns the same list in this order, and the chart
        // series point at the same columns.
        this.columns = Arrays.asList(
                maxOperationTime,
                totalOperationTime,
                operationCount,
                successCount,
                failedCount,
                payload);

    }

    @Override
    public List<Column<?>> getColumns() {
        return columns;
    }

    @Override
    public void prepareSample() {
        // Sampling drains the tracker, so another reader of the same tracker would find zeros for
        // this interval.
        ClientRequestTracker.Stats stats = clientRequestTracker.getStats();
        maxOperationTime.setData(stats.getMaxTime());
        totalOperationTime.setData(stats.getTotalTime());
        operationCount.setData(stats.getCount());
        successCount.setData(stats.getSuccess());
        failedCount.setData(stats.getFailed());
        payload.setData(stats.getPayload());
    }

    @Override
    public String getName() {
        // With a name of "api" this gives "RestClient.api", the same prefix the client uses for
        // its log content types.
        return "RestClient." + name;
    }

    @Override
    public List<Chart> getCharts() {
        List<Plot> plots = new ArrayList<>();

        // The three series show counts taken from the same snapshot.
        plots.add(new Plot("Requests", null, false, false, Arrays.asList(
                new Series("Total", "#5DA5DA", operationCount, 0, null, false),
                new Series("Successful", "#60BD68", successCount, 0, null, false),
                new Series("Failed", "#F15854", failedCount, 0, null, false))));

        // The average series passes operationCount as a second column next to the summed time. Two
        // sums like these give an average, so 60 ms over 3 requests works out to 20 ms, while the
        // max series plots the peak directly.
        plots.add(new Plot("Operation time", "ms", false, false, Arrays.asList(
                new Series("max", "#5DA5DA", maxOperationTime, 0, null, false),
                new Series("average", "#B9DDF6", totalOperationTime, 0, operationCount, false))));

        // Sizes that were never measured were clamped to zero in the tracker, so this plot sums
        // only measured payloads.
        plots.add(new Plot("Throughput", "bytes", false, false, Collections.singletonList(
                new Series("payload", "#60BD68", payload, 0, null, false))));

        // The plots and the chart are built anew on each call, and the chart id follows the same
        // "RestClient." prefix.
        return Collections.singletonList(
                new Chart("RestClient." + name + ".Chart", plots, name, null, false, "Chart"));
    }
}
