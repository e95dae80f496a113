package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.generic.AbstractRange;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

/**
 * Day-of-month range with step 1, handed to AbstractRange with DAY_OF_MONTH as field and MONTHS as
 * the rolling unit.
 */
public class DayOfMonthNumberRange extends AbstractRange {

    public DayOfMonthNumberRange(final int first, final int last) {
        super(first, last, 1, ChronoField.DAY_OF_MONTH, ChronoUnit.MONTHS);
    }

    @Override
    public ZonedDateTime nextOrSame(ZonedDateTime current, ZonedDateTime after) {
        // Past the end, and in months shorter than start, continue from the next month's first day;
        // AbstractRange would otherwise set a day the month does not have.
        if (start <= end && current.getDayOfMonth() > end) {
            current = truncate(current.with(TemporalAdjusters.firstDayOfNextMonth()));
        }
        while (current.toLocalDate().lengthOfMonth() < start) {
            current = truncate(current.with(TemporalAdjusters.firstDayOfNextMonth()));
        }
        return super.nextOrSame(current, after);
    }

    @Override
    protected ZonedDateTime truncate(final ZonedDateTime dateTime) {
        // Drops the time of day, so candidates are compared at day precision.
        return dateTime.truncatedTo(ChronoUnit.DAYS);
    }
}
