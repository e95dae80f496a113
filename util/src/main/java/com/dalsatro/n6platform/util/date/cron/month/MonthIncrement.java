/*
 * Month-of-year step rule for cron schedules: it hands MONTH_OF_YEAR and a parent unit of YEARS to
 * the shared AbstractIncrement, and adds only truncation to the first instant of a month.
 */
package com.dalsatro.n6platform.util.date.cron.month;

import com.dalsatro.n6platform.util.date.cron.generic.AbstractIncrement;

import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class MonthIncrement extends AbstractIncrement {
    public MonthIncrement(int start, int increment) {
        super(start, increment, ChronoField.MONTH_OF_YEAR, ChronoUnit.YEARS);
    }

    /**
     * Keeps year, month and zone and resets everything else, so 2024-03-17T10:45 becomes
     * 2024-03-01T00:00 in the same zone.
     */
    @Override
    protected ZonedDateTime truncate(ZonedDateTime dateTime) {
        int year = dateTime.getYear();
        Month month = dateTime.getMonth();
        ZoneId zone = dateTime.getZone();
        return ZonedDateTime.of(year, month.getValue(), 1, 0, 0, 0, 0, zone);
    }
}
