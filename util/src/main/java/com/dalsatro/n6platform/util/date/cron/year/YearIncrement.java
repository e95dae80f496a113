/*
 * Year step rule for cron schedules, built on AbstractIncrement with YEAR_OF_ERA as the field and
 * YEARS as the parent unit.
 */
package com.dalsatro.n6platform.util.date.cron.year;

import com.dalsatro.n6platform.util.date.cron.generic.AbstractIncrement;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class YearIncrement extends AbstractIncrement {

    public YearIncrement(int start, int increment) {
        super(start, increment, ChronoField.YEAR_OF_ERA, ChronoUnit.YEARS);
    }

    /**
     * Resets to January 1 at midnight in the same zone, so 2024-06-05T08:00 becomes
     * 2024-01-01T00:00.
     */
    @Override
    protected ZonedDateTime truncate(ZonedDateTime dateTime) {
        int year = dateTime.getYear();
        ZoneId zone = dateTime.getZone();
        return ZonedDateTime.of(year, 1, 1, 0, 0, 0, 0, zone);
    }
}
