/*
 * Samples JVM thread states for the statistics framework and watches for a build-up of blocked
 * threads. Each prepareSample call takes one snapshot of all live threads and counts them by
 * state. It writes the five counts into the single column behind the five-series chart and caches
 * the total and blocked counts for ThreadCountProvider readers. When the blocked count reaches the
 * configured threshold, the same call asks ThreadDumpContentGenerator for a thread dump.
 */
package com.dalsatro.n6platform.server.system.threads.internal.content;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.Colors;
import com.dalsatro.n6platform.server.core.content.stats.Column;
import com.dalsatro.n6platform.server.core.content.stats.Plot;
import com.dalsatro.n6platform.server.core.content.stats.Series;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRegistry;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsType;
import com.dalsatro.n6platform.server.system.threads.ThreadCountProvider;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class ThreadStatisticsProvider implements StatisticsProvider, ThreadCountProvider {

    /**
     * The label order here matches the list written in prepareSample and the Series indices 0 to 4
     * in threadChart; reordering one without the others mislabels the chart.
     */
    private final Column<List> threadColumn = new Column<>("threads", StatisticsType.MAX, List.class, false, null, List.of("Total", "Runnable", "Waiting", "Timed Waiting", "Blocked"));
    private final List<Column<?>> list = Collections.singletonList(threadColumn);

    private final long maxBlockedThreads;

    private final ThreadDumpContentGenerator threadDumpContentGenerator;

    /**
     * Written by prepareSample and read by the getters from other threads; both stay 0 until the
     * first sample.
     */
    private final AtomicLong totalThreads = new AtomicLong();
    private final AtomicLong blockedThreads = new AtomicLong();

    private final Chart threadChart = new Chart("server.ThreadsChart", Collections.singletonList(new Plot("Threads", null, false, false,
            Arrays.asList(new Series("Total", Colors.BLUE, threadColumn, 0, null, false),
                    new Series("Runnable", Colors.GREEN, threadColumn, 1, null, false),
                    new Series("Waiting", Colors.ORANGE, threadColumn, 2, null, false),
                    new Series("Timed Waiting", Colors.PURPLE, threadColumn, 3, null, false),
                    new Series("Blocked", Colors.RED, threadColumn, 4, null, false)))), "system", null, true);


    @Inject
    public ThreadStatisticsProvider(StatisticsRegistry statisticsRegistry,
                                    ThreadDumpContentGenerator threadDumpContentGenerator,
                                    @ModuleProperty("Server.system.threads.blockedThreadsThreshold") long maxBlockedThreads
    ) {


        statisticsRegistry.registerStatistics(this);

        this.threadDumpContentGenerator = threadDumpContentGenerator;
        this.maxBlockedThreads = maxBlockedThreads;
    }


    @Override
    public String getName() {
        return "server.ThreadsStats";
    }

    @Override
    public List<Column<?>> getColumns() {
        return list;
    }

    @Override
    public void prepareSample() {
       // getAllStackTraces returns a point-in-time map of live threads; only its key set is used,
       // so the captured stack traces are discarded.
       Set<Thread> threads = Thread.getAllStackTraces().keySet();
        long threadCount = 0;
        long runnable = 0;
        long blocked = 0;
        long waiting = 0;
        long timedWaiting = 0;

        for (Thread thread : threads) {
            // Every thread counts toward the total, but NEW and TERMINATED threads fall to default
            // and land in no state bucket, so Total can exceed the sum of the other four.
            threadCount += 1;
            Thread.State state = thread.getState();
            switch (state) {
                case RUNNABLE:
                    runnable += 1;
                    break;
                case BLOCKED:
                    blocked += 1;
                    break;
                case WAITING:
                    waiting += 1;
                    break;
                case TIMED_WAITING:
                    timedWaiting += 1;
                    break;
                default:
                    break;
            }
        }

        totalThreads.set(threadCount);
        blockedThreads.set(blocked);
        // The order must stay total, runnable, waiting, timed waiting, blocked to line up with the
        // column labels and the Series indices.
        threadColumn.setData(Arrays.asList(threadCount, runnable, waiting, timedWaiting, blocked));

        // Checked on every sample, so each sample requests another dump for as long as the blocked
        // count stays at or above the threshold.
        if (isBlockedThreadsThresholdBreached(blocked)) {
            Guards.unchecked((CheckedRunnable) () -> threadDumpContentGenerator.dump("Monitor", "(1)"));
        }

    }

    private boolean isBlockedThreadsThresholdBreached(long blocked) {
        // Inclusive: with a threshold of 5, exactly 5 blocked threads trigger a dump, and a
        // threshold of 0 or less triggers one on every sample.
        return blocked >= maxBlockedThreads;
    }


    @Override
    public List<Chart> getCharts() {
        return Collections.singletonList(threadChart);
    }


    @Override
    public long getTotalThreads() {
        // Value from the most recent prepareSample, not a live count.
        return totalThreads.longValue();
    }

    @Override
    public long getBlockedThreads() {
        return blockedThreads.longValue();
    }

    @Override
    public boolean exportToPrometheus() {
        return true;
    }

    @Override
    public String description() {
        return "Provides threads metrics.";
    }
}
