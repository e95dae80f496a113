/*
 * A Column of Long values that always starts at 0L. The private constructor leaves the of
 * factories as the only way to create one, and sampleDelta defaults to false there.
 */
package com.dalsatro.n6platform.server.core.content.stats;

public class LongColumn extends Column<Long> {
    public static LongColumn of(String name, StatisticsType statisticsType) {
        return new LongColumn(name, statisticsType, false);
    }

    public static LongColumn of(String name, StatisticsType statisticsType, boolean sampleDelta) {
        return new LongColumn(name, statisticsType, sampleDelta);
    }

    private LongColumn(String name, StatisticsType statisticsType, boolean sampleDelta) {
        super(name, statisticsType, Long.class, sampleDelta, 0L);
    }
}
