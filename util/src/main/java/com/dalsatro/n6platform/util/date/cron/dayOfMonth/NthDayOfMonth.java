/*
 * Matches the nth given weekday of a month, n 1 to 5: nextInMonth finds it from its argument's
 * month, trying later months when that month lacks it, and nextOrSame moves month by month until
 * the result is not before current.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfMonth;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

public class NthDayOfMonth implements CronElement {

    private final int n;
    private final DayOfWeek dayOfWeek;

    NthDayOfMonth(int n, DayOfWeek dayOfWeek) {
        this.n = n;
        this.dayOfWeek = dayOfWeek;

        if (n < 1 || n > 5) {
            throw new IllegalArgumentException("nth must be [1-5]");
        }
    }

    @Override
    public ZonedDateTime nextOrSame(ZonedDateTime current, final ZonedDateTime after) {

        ZonedDateTime next;

        while ((next = nextInMonth(current)).isBefore(current)) {
            current = current.with(TemporalAdjusters.firstDayOfNextMonth());
        }

        return  next;
    }

    private ZonedDateTime nextInMonth(final ZonedDateTime dateTime) {
        ZonedDateTime next = dateTime.with(TemporalAdjusters.dayOfWeekInMonth(n, dayOfWeek));
        // dayOfWeekInMonth can overflow into the next month for a fifth weekday the month lacks,
        // so the month check sends the search on.
        if (next.getMonth() == dateTime.getMonth()) {
            return next;
        }
        return nextInMonth(dateTime.with(TemporalAdjusters.firstDayOfNextMonth()));
    }


    @Override
    public String toString() {
        return n + "th " + dayOfWeek;
    }
}
