/*
 * Keeps a ring buffer of the latest samples for one time period and writes every non-empty sample
 * through the StatsDao. When the buffer index wraps around, the buffer is summarized column by
 * column and passed to the parent period's state, found in the map shared by all periods. The
 * first summary also reloads samples stored before startup from the startup-time document, so a
 * restart does not summarize a half-empty buffer. update and getLastSample lock the sample array,
 * and a child holds its lock while updating its parent.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.dalsatro.n6platform.server.core.content.stats.Sample;
import com.dalsatro.n6platform.server.core.content.stats.StatsDao;
import com.dalsatro.n6platform.server.core.content.stats.StatsDocument;
import com.dalsatro.n6platform.server.core.content.stats.TimePeriod;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TimePeriodState {
    public static final long MILLIS_IN_DAY = TimeUnit.DAYS.toMillis(1);

    private final TimePeriod timePeriod;
    /**
     * Shared across all periods; used only to look up the parent period's state.
     */
    private final Map<TimePeriod, TimePeriodState> state;
    private final ManagedStatisticsColumn<?>[] columns;
    private final Sample[] samples;
    private int row;
    private final Long startupTime;
    private final StatsDao statsDao;
    private boolean firstAccumulate = true;

    public TimePeriodState(TimePeriod timePeriod, List<ManagedStatisticsColumn<?>> columns, Map<TimePeriod, TimePeriodState> state,
                           Long currentTime, StatsDao statsDao) {
        this.timePeriod = timePeriod;
        this.columns = columns.toArray(new ManagedStatisticsColumn[columns.size()]);
        this.state = state;
        this.startupTime = currentTime;
        this.statsDao = statsDao;
        // One slot per row of the period.
        samples = new Sample[timePeriod.getRows()];
    }

    public List<Sample> retrieveSamples(long startTime, long endTime, boolean crossNode) {
        return statsDao.retrieveSamples(timePeriod, startTime, endTime, crossNode);
    }

    public void update(Sample sample) throws IOException {
        // Also guards row and firstAccumulate.
        synchronized (samples) {
            Object[] data = sample.getData();
            if (!sample.isEmpty()) {
                writeToFile(sample.getTime(), data);
            }
            int oldRow = row;
            // Slot index is (time / periodMillis) % rows: with 60000 ms and 60 rows, time 3600000
            // gives 60 % 60 = 0, and a smaller index than before means the buffer wrapped.
            row = (int) (sample.getTime() / timePeriod.getMilliSeconds() % timePeriod.getRows());
            boolean toParent = row < oldRow;
            // Clears slots skipped between the old and new row; nothing is cleared when the index
            // wraps.
            for (int r = oldRow + 1; r < row; r++) {
                samples[r] = null;
            }
            samples[row] = new Sample(sample.getTime(), data);
            if (timePeriod.getParentPeriod() != null && toParent) {
                TimePeriodState parent = state.get(timePeriod.getParentPeriod());
                // Computed even when no parent state is registered; a null summary reaches the
                // parent as a sample without data.
                Sample accumulated = new Sample(sample.getTime(), accumulate());
                if (parent != null) {
                    parent.update(accumulated);
                }
            }
        }
    }

    private void writeToFile(long time, Object[] data) throws IOException {
        StatsDocument document = statsDao.getDataDocument(timePeriod, time);
        document.writeSample(new Sample(time, data));
    }

    /**
     * Starts each column at its start value and folds in every non-null cell. Returns null when
     * nothing was summarized or every summarized value counts as empty.
     */
    private Object[] accumulate() {
        if (firstAccumulate) {
            firstAccumulate = false;
            reloadSamplesFromBeforeStartup(timePeriod, statsDao);
        }
        Object[] accumulated = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            accumulated[i] = columns[i].getStartValue();
        }
        boolean empty = true;
        //noinspection ForLoopReplaceableByForEach
        for (int s = 0; s < samples.length; s++) {
            Sample sample = samples[s];
            if (sample != null && sample.getData() != null) {
                for (int i = 0; i < columns.length; i++) {
                    if (sample.getData()[i] != null) {
                        //noinspection unchecked
                        ManagedStatisticsColumn<Object> column = (ManagedStatisticsColumn<Object>) columns[i];
                        accumulated[i] = column.summarize(accumulated[i], sample.getData()[i]);
                        empty = empty && column.isEmpty(accumulated[i]);
                    }
                }
            }
        }
        return empty ? null : accumulated;
    }

    private void reloadSamplesFromBeforeStartup(TimePeriod timePeriod, StatsDao statsDao) {

        final StatsDocument currentDocument = statsDao.getDataDocument(timePeriod, startupTime);
        // The window reaches back rows × period from the current clock, not from startup.
        long windowStartTime = System.currentTimeMillis() - timePeriod.getMilliSeconds() * timePeriod.getRows();
        List<Sample> sampleList = currentDocument.readSamples(windowStartTime, startupTime);
        for (Sample sample : sampleList) {
            final long time = sample.getTime();
            // Same slot formula as update, so reloaded samples land where live ones would,
            // overwriting that slot.
            final int index = (int) (time / timePeriod.getMilliSeconds() % samples.length);
            samples[index] = sample;
        }
    }

    public Sample getLastSample() {
        synchronized (samples) {
            // Returns a copy so callers cannot change the buffer.
            return samples[row] == null ? null : samples[row].copy();
        }
    }
}
