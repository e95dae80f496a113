/*
 * Finds the last occurrence of a given weekday within a month, at or after a given time, keeping
 * that time of day.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfWeek;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

public class LastDayOfWeek implements CronElement {

    private final DayOfWeek dayOfWeek;

    public LastDayOfWeek(DayOfWeek dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    @Override
    public ZonedDateTime nextOrSame(final ZonedDateTime current, ZonedDateTime after) {
        ZonedDateTime next = current;
        // If this month's last such weekday lies before current, retry from the 1st of next month;
        // on that very day the unchanged time compares equal and is returned.
        while(true) {
            next = next.with(TemporalAdjusters.lastInMonth(dayOfWeek));
            if (next.isBefore(current)) {
                next = next.with(TemporalAdjusters.firstDayOfNextMonth());
                continue;
            }
            return next;
        }
    }
}
