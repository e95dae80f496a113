/*
 * Bounded year range that replaces the inherited search with a direct comparison, because years
 * never wrap into a later parent period.
 */
package com.dalsatro.n6platform.util.date.cron.year;

import com.dalsatro.n6platform.util.date.cron.generic.AbstractRange;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class YearRange extends AbstractRange {
    public YearRange(int start, int end, int increment, ChronoField field, ChronoUnit parentUnit) {
        super(start, end, increment, field, parentUnit);
    }

    /**
     * Returns the input unchanged when its year lies in [start, end], jumps to January 1 of start
     * when it is earlier, and returns null when it is later, since no later time can match. With
     * 2020-2025, 2018-07-04 gives 2020-01-01T00:00 and 2030 gives null.
     */
    @Override
    public ZonedDateTime nextOrSame(ZonedDateTime temporal, ZonedDateTime reference) {
        int value = temporal.get(field);
        if (value >= start && value <= end) {
            return temporal;
        } else if (value < start) {
            return truncate(temporal.with(field, start));
        }else{//larger than end
            return null;
        }
    }

    @Override
    protected ZonedDateTime truncate(ZonedDateTime dateTime) {
        int year = dateTime.getYear();
        ZoneId zone = dateTime.getZone();
        return ZonedDateTime.of(year, 1, 1, 0, 0, 0, 0, zone);
    }
}
