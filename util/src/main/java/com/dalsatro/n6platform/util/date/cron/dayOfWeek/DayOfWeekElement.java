/*
 * Finds the earliest time on or after a given one whose weekday belongs to a fixed set. A matching
 * day is returned with its time unchanged; otherwise the result is the start of the nearest listed
 * later day.
 */
package com.dalsatro.n6platform.util.date.cron.dayOfWeek;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Collection;

public class DayOfWeekElement implements CronElement {

    private final Collection<DayOfWeek> days;

    public DayOfWeekElement(Collection<DayOfWeek> days) {
        this.days = days;
    }

    @Override
    public ZonedDateTime nextOrSame(final ZonedDateTime current, ZonedDateTime after) {

        if (days.contains(current.getDayOfWeek())) {
            return current;
        }
        ZonedDateTime t = current.truncatedTo(ChronoUnit.DAYS);

        ZonedDateTime result = null;
        // The earliest candidate wins: on a Wednesday with MONDAY and FRIDAY, Friday beats next
        // Monday.
        for (DayOfWeek day : days) {
            ZonedDateTime next = t.with(TemporalAdjusters.nextOrSame(day));
            if (result == null || next.isBefore(result)) {
                result = next;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return days.toString();
    }
}
