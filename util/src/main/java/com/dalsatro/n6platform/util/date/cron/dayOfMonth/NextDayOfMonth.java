package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

/**
 * Returns the next or same date falling on the given day of the week. (e.g. "FRI")
 */
public class NextDayOfMonth implements CronElement {

    private final DayOfWeek day;

    NextDayOfMonth(DayOfWeek day) {
        this.day = day;
    }

    @Override
    public ZonedDateTime nextOrSame(final ZonedDateTime current, final ZonedDateTime after) {
        // Returns current unchanged if it is already that weekday. Otherwise returns the following
        // one, possibly in the next month, with the time of day kept.
        return current.with(TemporalAdjusters.nextOrSame(day));
    }

    @Override
    public String toString() {
        return this.day.toString();
    }
}
