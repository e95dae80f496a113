package com.dalsatro.n6platform.server.core.content.stats;

import java.util.concurrent.TimeUnit;

/**
 * Definition of a data bucket, the name is the key for the bucket and the parent will define the amount of buckets
 * you create within a parent bucket with length/milliseconds.
 *
 *
 */
public class TimePeriod {
    private final static int MAX_TOP = 500;

    private final TimePeriod parentPeriod;
    private final String name;
    private final TimeUnit timeUnit;
    private final int length;

    public TimePeriod(TimePeriod parentPeriod, String name, TimeUnit timeUnit, int length) {
        this.parentPeriod = parentPeriod;
        this.name = name;
        this.timeUnit = timeUnit;
        this.length = length;
    }

    public TimePeriod getParentPeriod() {
        return parentPeriod;
    }

    public String getName() {
        return name;
    }

    /**
     * The cast to int holds periods up to about 24.8 days; a week is 604800000 ms and fits.
     */
    public int getMilliSeconds() {
        return (int) timeUnit.toMillis(length);
    }

    /**
     * Rows are the parent length over this length, so minute under hour gives 60, hour under day
     * gives 24, and day under week gives 7.
     */
    public int getRows() {
        // the top level period has no parent to divide, so it keeps a fixed amount of rows
        return parentPeriod == null ? MAX_TOP : parentPeriod.getMilliSeconds() / getMilliSeconds();
    }

    /**
     * Builds week, then day, then hour, then minute, and returns the minute period at the bottom
     * of that chain.
     */
    public static TimePeriod createDefaultTimePeriod() {
        return new TimePeriod(
                new TimePeriod(
                        new TimePeriod(
                                new TimePeriod(
                                        null,
                                        "week",
                                        TimeUnit.DAYS,
                                        7),
                                "day",
                                TimeUnit.DAYS,
                                1
                        ),
                        "hour",
                        TimeUnit.HOURS,
                        1
                ),
                "minute",
                TimeUnit.MINUTES,
                1
        );
    }

    public String timeToString(long time) {
        return String.valueOf(time);
    }

    /**
     * @param time in milliseconds
     * @return the start of the period as string
     */
    public String timeToFileName(long time) {
        // Every time within one period maps to the same name, because the name is the whole unit
        // count.
        return String.valueOf(timePeriodStart(time));
    }

    /**
     * @param time in milliseconds
     * @return amount of units since the epoch.
     * Example if DAYS is configured then milliseconds/(24*60*60*1000)
     */
    public Long timePeriodStart(long time) {
        // The conversion truncates, so with DAYS both 0 and 86399999 ms give 0.
        return timeUnit.convert(time, TimeUnit.MILLISECONDS);
    }

    public long stringToTime(String timeAsString) {
        long timeAsLong;
        try {
            timeAsLong = Long.valueOf(timeAsString);
        } catch (NumberFormatException ignored) {
            timeAsLong = 0L;
        }

        // Values below the threshold are read as unit counts, as produced by timePeriodStart, and
        // scaled back to milliseconds. Larger values are taken as milliseconds already. Null or
        // unparseable input becomes 0 and so 0 ms.
        if (timeAsLong < 946688400){ // somewhere between 1970 and 2000
            return timeUnit.toMillis(timeAsLong);
        }
        return timeAsLong;
    }


}
