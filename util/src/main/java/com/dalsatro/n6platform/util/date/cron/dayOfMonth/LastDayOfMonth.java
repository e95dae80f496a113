/*
 * Matches the day offset days before a month's last day, moving month by month until the result is
 * not before current; the time of day is kept.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

public class LastDayOfMonth implements CronElement {

    private final int offset;

    public LastDayOfMonth(final int offset) {
        this.offset = offset;
    }

    @Override
    public ZonedDateTime nextOrSame(final ZonedDateTime current, final ZonedDateTime after) {

        ZonedDateTime month = current;
        ZonedDateTime next = month.with(TemporalAdjusters.lastDayOfMonth()).minusDays(offset);
        // Example: offset 2 at noon on 30 January gives 29 January, too early, so noon on 26
        // February is returned in a non-leap year.
        while (next.isBefore(current)) {
            month = month.with(TemporalAdjusters.firstDayOfNextMonth());
            next = month.with(TemporalAdjusters.lastDayOfMonth()).minusDays(offset);
        }

        return next;
    }

    @Override
    public String toString() {
        return "last day of month minus " + offset;
    }
}
