/*
 * Stores statistics for one StatisticsProvider as CSV files in a per-storage directory, and gives
 * each of its columns a stable numeric id kept in columnId.json. The constructor loads the id map,
 * gives each column a position index and an id, and saves the map back. initColumnHelper must be
 * called before any document is created, because each document captures the helper that is current
 * when it is created. Day and week samples come from one fixed file each, while other periods are
 * read day by day from files whose names carry a part from the grandparent period.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.content.stats.Column;
import com.dalsatro.n6platform.server.core.content.stats.Sample;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatsDao;
import com.dalsatro.n6platform.server.core.content.stats.StatsDaoColumnHelper;
import com.dalsatro.n6platform.server.core.content.stats.StatsDocument;
import com.dalsatro.n6platform.server.core.content.stats.TimePeriod;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.types.StructuredInfoUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class FileBasedStatsDao implements StatsDao {

    private final File directory;
    private final IncidentTracker incidentTracker;
    private final FunctionalArea functionalArea;
    /**
     * Despite its name, this maps each column to its id, and putIfAbsent keeps the first id a
     * column was given.
     */
    private final ConcurrentMap<Column<?>, Integer> idToColumnMap = new ConcurrentHashMap<>();
    /**
     * Holds, per period, the first day with data as whole days since the epoch; it is computed
     * once from file names and then reused.
     */
    private final ConcurrentMap<TimePeriod, Long> firstDay = new ConcurrentHashMap<>();
    private final AtomicReference<StatsDaoColumnHelper> columnHelper = new AtomicReference<>();

    public FileBasedStatsDao(ResourceProvider resourceProvider, StatisticsProvider statisticsProvider,
            IncidentTracker incidentTracker, FunctionalArea functionalArea) {
        this.incidentTracker = incidentTracker;
        this.functionalArea = functionalArea;
        this.directory = resourceProvider.getDataFile("server", "statistics", statisticsProvider.getStorageName());
        directory.mkdirs();

        ColumnIdStore columnIdStore = createColumnIdStore();
        Map<String, Long> map;
        boolean loaded = true;
        // If loading fails, an incident is tracked and startup continues with an empty map, so
        // every column gets a new id. The file is then left as it is.
        try {
            map = columnIdStore.getMap();
        } catch (Exception e) {
            loaded = false;
            map = new HashMap<>();
            incidentTracker.track(FileBasedStatsDao.class,
                    "Error loading columnId.json file",
                    StructuredInfoUtils.fromMap(Collections.singletonMap("directory", directory.getAbsolutePath())), functionalArea, e);
        }

        // Indices follow the order of getColumns and start at 0.
        int index = 0;
        for (Column<?> column : statisticsProvider.getColumns()) {
            addColumn(column, map, index++);
        }


        if (loaded) {
            Guards.unchecked((CheckedRunnable)columnIdStore::persist);
        }
    }

    @Override
    public void initColumnHelper(StatsDaoColumnHelper columnHelper) {
        this.columnHelper.set(columnHelper);
    }

    @Override
    public boolean isCrossNode() {
        return false;
    }

    /**
     * A known column name reuses its stored id, while an unknown name gets one more than the
     * largest id in the map, or 1 when the map is empty. Example: with ids a=1 and b=4, a new
     * column c gets 5, and a later new column d gets 6 because c's id is now in the map.
     */
    private void addColumn(Column<?> column, Map<String, Long> map, int index) {
        Long id = map.get(column.getName());
        if (id == null) {
            long max = 0;
            for (Long idFromFile : map.values()) {
                max = Math.max(max, idFromFile);
            }
            id = max + 1;
            map.put(column.getName(), id);
        }

        column.setIndex(index);

        idToColumnMap.putIfAbsent(column, id.intValue());
    }

    protected ColumnIdStore createColumnIdStore() {
        return new ColumnIdStore(directory);
    }


    @Override
    public int getIdForColumn(Column<?> column) {
        return idToColumnMap.get(column);
    }

    @Override
    public StatsDocument getDataDocument(TimePeriod timePeriod, long time) {
        File file = getFile(timePeriod, time);

        return createDocument(timePeriod, file);
    }

    @Override
    public List<Sample> retrieveSamples(TimePeriod timePeriod, long startTime, long endTime, boolean crossNode) {
        List<Sample> result = new ArrayList<>();
        // Day and week periods read their single file, named after the period, over the requested
        // range.
        if ("day".equals(timePeriod.getName()) || "week".equals(timePeriod.getName())) {
            final File file = new File(directory, timePeriod.getName() + ".csv");
            FileBasedStatsDocument statsDocument = createDocument(timePeriod, file);
            return statsDocument.readSamples(startTime, endTime);
        } else {
            // Starts at the later of the start of the first day with data and startTime, and stops
            // at the present, so days before any file or in the future are never probed.
            long currentDay = Math.max(getFirstDay(timePeriod) * TimePeriodState.MILLIS_IN_DAY, startTime);
            endTime = Math.min(System.currentTimeMillis(), endTime);
            // Each step advances one day, and days whose file does not exist are skipped.
            while (currentDay <= endTime) {
                final File file = getFile(timePeriod, currentDay);
                if (file.exists()) {
                    FileBasedStatsDocument statsDocument = createDocument(timePeriod, file);
                    List<Sample> sampleList = statsDocument.readSamples(startTime, endTime);
                    result.addAll(sampleList);
                }
                currentDay += TimePeriodState.MILLIS_IN_DAY;
            }

            return result;
        }
    }

    private FileBasedStatsDocument createDocument(TimePeriod timePeriod, File file) {
        return new FileBasedStatsDocument(timePeriod, file, incidentTracker, functionalArea, columnHelper.get());
    }

    /**
     * A period with a grandparent gets one file per grandparent unit, named name-part.csv, where
     * part is the grandparent's timeToFileName of the time; any other period uses a single
     * name.csv.
     */
    private File getFile(TimePeriod timePeriod, long time) {
        String post = "";
        if (timePeriod.getParentPeriod() != null && timePeriod.getParentPeriod().getParentPeriod() != null) {
            post = "-" + timePeriod.getParentPeriod().getParentPeriod().timeToFileName(time);
        }
        return new File(directory, timePeriod.getName() + post + ".csv");
    }

    private long getFirstDay(TimePeriod timePeriod) {
        return firstDay.computeIfAbsent(timePeriod, period -> {
            // Scans file names that start with the period name and parses the text between the
            // name plus one separator character and the last dot with the grandparent's
            // stringToTime, keeping the smallest time. With no matching file, the current time is
            // used.
            File[] files = directory.listFiles((dir, name) -> name.startsWith(period.getName()));
            long firstDayTime = System.currentTimeMillis();
            for (File file : files) {
                String fileName = file.getName();
                final int index = fileName.lastIndexOf('.');
                if (index > 0) {
                    String timePart = file.getName().substring(period.getName().length() + 1, index);
                    firstDayTime = Math.min(firstDayTime, period.getParentPeriod().getParentPeriod().stringToTime(timePart));
                }
            }

            // number of whole days since the epoch
            return firstDayTime / TimePeriodState.MILLIS_IN_DAY;
        }).longValue();
    }
}
