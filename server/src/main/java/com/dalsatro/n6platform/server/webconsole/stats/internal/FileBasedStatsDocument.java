/*
 * Reads and appends samples for one time period in one CSV file, one line per sample. Each line
 * holds the formatted time followed by pairs of column id and value. The column helper supplied at
 * construction translates between stored ids and current column positions, and converts values to
 * and from text. Read errors are reported to the incident tracker, and the caller gets whatever
 * samples were collected before the failure.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.dalsatro.n6platform.server.core.content.stats.Sample;
import com.dalsatro.n6platform.server.core.content.stats.StatsDaoColumnHelper;
import com.dalsatro.n6platform.server.core.content.stats.StatsDocument;
import com.dalsatro.n6platform.server.core.content.stats.TimePeriod;
import com.dalsatro.n6platform.server.core.exceptions.DetailsString;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class FileBasedStatsDocument implements StatsDocument {
    private final TimePeriod timePeriod;
    private final File file;
    private final IncidentTracker incidentTracker;
    private final FunctionalArea functionalArea;
    private final StatsDaoColumnHelper columnHelper;

    FileBasedStatsDocument(TimePeriod timePeriod, File file, IncidentTracker incidentTracker,
            FunctionalArea functionalArea, StatsDaoColumnHelper columnHelper) {
        this.timePeriod = timePeriod;
        this.file = file;
        this.incidentTracker = incidentTracker;
        this.functionalArea = functionalArea;
        this.columnHelper = columnHelper;
    }

    @Override
    public List<Sample> readSamples(long startTime, long endTime) {
        List<Sample> samples = new ArrayList<>();

        try {
            readFromFileWithIoException(startTime, endTime, samples);
        } catch (Throwable e) {
            incidentTracker.track(StatisticsRegistryImpl.class,
                    "Could not initialize statistics",
                    new DetailsString(file.getAbsolutePath(), "file"), functionalArea, e
            );
        }

        return samples;
    }

    protected void readFromFileWithIoException(long startTime, long endTime, List<Sample> samples) throws IOException {

        if (file.exists()) {
            long periodStart;
            // A startTime of 0 means no lower bound was given, so the window becomes one parent
            // period ending at endTime; a period without a parent reads from the beginning.
            // Example: with a one-hour parent period and endTime 10:00, lines from 09:00 on are
            // kept.
            if (startTime == 0) {
                periodStart = timePeriod.getParentPeriod() == null ? 0 :
                        endTime - timePeriod.getParentPeriod().getMilliSeconds();
            } else {
                periodStart = startTime;
            }


            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                long time = 0;
                String line = reader.readLine();

                // Lines are taken to be in time order, so reading stops after the first line whose
                // time is past endTime.
                while (line != null && time <= endTime) {
                    List<String> fileValues = StringUtils.split(line, ',');
                    time = timePeriod.stringToTime(fileValues.get(0));

                    if (time >= periodStart && time <= endTime) {
                        // Fields at odd positions are column ids, and the field that follows each
                        // one holds that column's value. Example: for the line T,3,10,7,20, id 3
                        // is looked up to its current index and gets 10, then id 7 gets 20. A
                        // value whose looked-up index falls outside 0 to columnCount-1 is dropped.
                        Object[] values = new Object[columnHelper.getColumnCount()];
                        int i = 0;
                        int colIndex = 0;
                        for (String fileValue : fileValues) {
                            if (i > 0) {
                                if (i % 2 == 1) {
                                    colIndex = columnHelper.getColIndexForId(
                                            indexColToInteger(fileValue));
                                } else if (colIndex >= 0 && colIndex < columnHelper.getColumnCount()) {
                                    values[colIndex] = columnHelper.fromString(colIndex, fileValue);
                                }
                            }
                            i++;
                        }

                        // Columns that are absent from the line get their start value, so every
                        // sample has a value in each position.
                        for (int j = 0; j < columnHelper.getColumnCount(); j++) {
                            if (values[j] == null) {
                                values[j] = columnHelper.getStartValue(j);
                            }
                        }

                        samples.add(new Sample(time, values));
                    }
                    line = reader.readLine();
                }
            }
        }
    }

    /**
     * Returns -1 for text that is not an integer, so a malformed id never aborts the read.
     */
    int indexColToInteger(String indexCol) {
        try {
            return Integer.valueOf(indexCol);
        } catch (NumberFormatException e) {
            return -1;
        }
    }


    @Override
    public void writeSample(Sample sample) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(timePeriod.timeToString(sample.getTime()));

        for (int i = 0; i < columnHelper.getColumnCount(); i++) {
            int id = columnHelper.getIdForIndex(i);
            String value = columnHelper.toStringValue(i, sample.getData()[i]);

            builder.append(',').append(id).append(',').append(value);
        }
        builder.append("\n");

        try (OutputStream outputStream = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND)) {
            outputStream.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
