package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.generic.AbstractRange;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

/**
 * Day-of-month range with step 1, handed to AbstractRange with DAY_OF_MONTH as field and MONTHS as
 * the rolling unit.
 */
public class DayOfMonthNumberRange extends AbstractRange {

    public DayOfMonthNumberRange(final int first, final int last) {
        super(first, last, 1, ChronoField.DAY_OF_MONTH, ChronoUnit.MONTHS);
    }

    @Override
    protected ZonedDateTime truncate(final ZonedDateTime dateTime) {
        // Drops the time of day, so candidates are compared at day precision.
        return dateTime.truncatedTo(ChronoUnit.DAYS);
    }
}
