/*
 * Bounded month range with a step that reuses AbstractRange for matching and adds only truncation
 * to a month's start.
 */
package com.dalsatro.n6platform.util.date.cron.month;

import com.dalsatro.n6platform.util.date.cron.generic.AbstractRange;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class MonthRange extends AbstractRange {

    public MonthRange(int start, int end, int increment, ChronoField field, ChronoUnit parentUnit) {
        super(start, end, increment, field, parentUnit);
    }

    /**
     * Drops day and time but keeps year, month and zone, so 2023-11-30T23:59 becomes
     * 2023-11-01T00:00.
     */
    @Override
    protected ZonedDateTime truncate(ZonedDateTime dateTime) {
        int year = dateTime.getYear();
        int month = dateTime.getMonth().getValue();
        ZoneId zone = dateTime.getZone();
        return ZonedDateTime.of(year, month, 1, 0, 0, 0, 0, zone);
    }
}
